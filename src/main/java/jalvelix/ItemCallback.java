package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * The callback of one item from the device service.
 */
public interface ItemCallback<T> extends RequestCallback<T> {
}
