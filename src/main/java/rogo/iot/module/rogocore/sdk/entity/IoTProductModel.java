/*
 * An immutable product record, looked up by its productId field. That field has no getter and is
 * read only through DeviceDatabase's reflective column lookup; the protocol decides whether
 * findWileDirectProduct accepts the product.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * A product: protocol 20 is Wile Direct BLE, 30 to 33 are mesh.
 */
public class IoTProductModel {

    private final String productId;
    private final String name;
    private final int protocol;

    public IoTProductModel(String productId, String name, int protocol) {
        this.productId = productId;
        this.name = name;
        this.protocol = protocol;
    }

    public String getName() {
        return name;
    }

    public int getProtocol() {
        return protocol;
    }
}
