/*
 * The base device record. All fields are protected and can be changed by subclasses, and callers
 * get read-only getters, except that getElementLabels hands out the live map, which DeviceService
 * and DeviceManager edit directly. DeviceDatabase reads these fields by name, so renaming one
 * breaks lookups such as the uuid column.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A device of the user. A sub-device names its root in rootUuid.
 */
public class IoTDevice {

    protected String uuid;
    protected String label;
    /**
     * Element id to label.
     */
    protected final Map<Integer, String> elementLabels = new HashMap<>();
    protected String locationId;
    protected String groupId;
    /**
     * Null for a root device; both devices stored in Example have a null root.
     */
    protected String rootUuid;
    protected int eid;
    protected int devType;
    /**
     * May be null, and the getter returns the same array, so callers can change it.
     */
    protected int[] features;
    protected boolean controlable;
    protected String productId;

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }

    public Map<Integer, String> getElementLabels() {
        return elementLabels;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getRootUuid() {
        return rootUuid;
    }

    public int getEid() {
        return eid;
    }

    public int getDevType() {
        return devType;
    }

    public int[] getFeatures() {
        return features;
    }

    public boolean isControlable() {
        return controlable;
    }

    public String getProductId() {
        return productId;
    }
}
