/*
 * Answers one request with either the resulting item or an error code and message; DeviceService
 * uses -1 for an unknown device.
 */
package rogo.iot.module.platform.callback;

public interface RequestCallback<T> {

    void onSuccess(T item);

    void onFailure(int errorCode, String errorMessage);
}
