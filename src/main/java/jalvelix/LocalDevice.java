/*
 * The stored device type. Its constructor fills every protected field of IoTDevice, and label and
 * group are the only fields it lets change afterwards. DeviceDatabase finds these inherited fields
 * by walking up from LocalDevice, and the element label map starts empty.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * The stored form of a device.
 */
public class LocalDevice extends IoTDevice {

    public LocalDevice(String uuid, String label, String locationId, String groupId, String rootUuid,
                       int eid, int devType, int[] features, boolean controlable, String productId) {
        this.uuid = uuid;
        this.label = label;
        this.locationId = locationId;
        this.groupId = groupId;
        this.rootUuid = rootUuid;
        this.eid = eid;
        this.devType = devType;
        // The array is kept as passed and may be null, as it is for the lamp in Example.
        this.features = features;
        this.controlable = controlable;
        this.productId = productId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
