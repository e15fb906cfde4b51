/*
 * Answers a request that yields no item: either success alone or an error code and message.
 */
package rogo.iot.module.platform.callback;

public interface SuccessRequestCallback {

    void onSuccess();

    void onFailure(int errorCode, String errorMessage);
}
