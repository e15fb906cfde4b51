/*
 * One outgoing BLE connection: connect reports through its status callback, possibly more than
 * once, and disconnect ends the connection.
 */
package rogo.iot.module.platform.ble.handler;

import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * One BLE connection to a device.
 */
public interface IoTBleConnectHandler {

    /**
     * @param status true when connected, false on failure or when the connection drops
     */
    void connect(String address, SuccessStatus status);

    /**
     * DeviceManager calls this from stopWileDirectConnect and then drops the handler.
     */
    void disconnect();
}
