/*
 * Looks up a stored device by uuid and changes it in place, either its label and element labels or
 * its group, then answers the same device; an unknown uuid fails the callback with -1 and changes
 * nothing. The lookup returns the stored instance, so later lookups see the edits without another
 * save.
 */
package jalvelix;

import java.util.Map;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Edits stored devices and answers the changed device.
 */
public class DeviceService {

    public void updateLabel(String uuid, String label, Map<Integer, String> elementLabel, ItemCallback<LocalDevice> callback) {
        LocalDevice device = find(uuid, callback);
        if (device != null) {
            device.setLabel(label);
            if (elementLabel != null) {
                // Entries are merged: the given element ids are replaced or added, and all others
                // stay.
                device.getElementLabels().putAll(elementLabel);
            }
            callback.onSuccess(device);
        }
    }

    public void setGroup(String uuid, String groupUuid, ItemCallback<LocalDevice> callback) {
        LocalDevice device = find(uuid, callback);
        if (device != null) {
            device.setGroupId(groupUuid);
            callback.onSuccess(device);
        }
    }

    /**
     * The stored device, or null after failing the callback with -1.
     */
    static LocalDevice find(String uuid, RequestCallback<?> callback) {
        LocalDevice device = DeviceRepository.database().getItem(LocalDevice.class, "uuid", uuid);
        if (device == null) {
            // The failure is reported here, so callers only act on a non-null result and never
            // answer the callback a second time.
            callback.onFailure(-1, "not found device " + uuid);
        }
        return device;
    }
}
