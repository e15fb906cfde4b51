/*
 * Reports an outcome as one boolean; DeviceManager sends false for failed edits and for a failed
 * or dropped BLE link.
 */
package rogo.iot.module.platform.callback;

public interface SuccessStatus {

    void onStatus(boolean status);
}
