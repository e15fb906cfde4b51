/*
 * Describes one discovered device, keyed by a MAC that is fixed at construction. Product id,
 * signal strength, raw advertisement, connection type and label can be set or changed later.
 * updateLabel returns the same object, so a label can be set inline while the device is passed on.
 */
package rogo.iot.module.platform.entity;

/**
 * A device found by discovery, over BLE or the LAN.
 */
public class IoTDirectDeviceInfo {

    /**
     * WILEDIRECTLAN is the type the LAN handler reports.
     */
    public enum TypeConnect {
        WILEDIRECTLAN, WILEDIRECTBLE_ACTIVE, WILEDIRECTBLE_PASSIVE, MESH
    }

    private final String mac;
    private String productId;
    private int rssi;
    /**
     * Kept as the array passed in, without a copy.
     */
    private byte[] advertisementData;
    private TypeConnect typeConnect;
    private String label;

    /**
     * Only the MAC is set; the other fields stay null and rssi stays 0 until they are set.
     */
    public IoTDirectDeviceInfo(String address) {
        this.mac = address;
    }

    public IoTDirectDeviceInfo(String address, String productId, int rssi, byte[] advertisementData, TypeConnect typeConnect) {
        this(address);
        this.productId = productId;
        this.rssi = rssi;
        this.advertisementData = advertisementData;
        this.typeConnect = typeConnect;
    }

    public IoTDirectDeviceInfo updateLabel(String label) {
        this.label = label;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public TypeConnect getTypeConnect() {
        return typeConnect;
    }

    public void setTypeConnect(TypeConnect typeConnect) {
        this.typeConnect = typeConnect;
    }

    public String getLabel() {
        return label;
    }
}
