/*
 * The states a Wile Direct connection passes through; DISCONNECTED also covers a failed connect.
 */
package rogo.iot.module.rogocore.sdk.define;

public enum IoTWileDirectDeviceStatus {
    CONNECTING, CONNECTED, DISCONNECTED
}
