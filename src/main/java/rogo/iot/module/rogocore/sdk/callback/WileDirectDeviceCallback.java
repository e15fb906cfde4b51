/*
 * Receives each state change of a Wile Direct connection, starting with CONNECTING.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;

public interface WileDirectDeviceCallback {

    void onStatus(IoTWileDirectDeviceStatus ioTWileDirectDeviceStatus);
}
