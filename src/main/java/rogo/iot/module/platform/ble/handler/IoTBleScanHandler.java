/*
 * Registers scan callbacks and starts and stops scanning.
 */
package rogo.iot.module.platform.ble.handler;

import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;

public interface IoTBleScanHandler {

    void addCallback(IoTBleScanCallback callback);

    void scan();

    void stop();
}
