/*
 * Holds the single process-wide DeviceDatabase and adds product lookups over it: by product id,
 * whether a name is a product id, and the Wile Direct product of a stored device.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

/**
 * The one store of devices, groups and product models, filled by the app.
 */
public class DeviceRepository {

    private static final DeviceDatabase DATABASE = new DeviceDatabase();

    public static DeviceDatabase database() {
        return DATABASE;
    }

    public static IoTProductModel findProductModel(String productId) {
        // Matches the productId field by reflection and gives null when no model has it.
        return DATABASE.getItem(IoTProductModel.class, "productId", productId);
    }

    public static boolean isProductId(String name) {
        return findProductModel(name) != null;
    }

    /**
     * The product model of the stored device with this uuid, when it is a Wile Direct product
     * (protocol 20); else null.
     */
    public static IoTProductModel findWileDirectProduct(String uuid) {
        // Two lookups, first the device by uuid and then its product model. A missing device, a
        // missing model or any protocol other than 20 gives null; Example's lamp, product AB01
        // with protocol 20, gives its model.
        LocalDevice device = DATABASE.getItem(LocalDevice.class, "uuid", uuid);
        IoTProductModel productModel = device == null ? null : findProductModel(device.getProductId());
        return productModel != null && productModel.getProtocol() == 20 ? productModel : null;
    }
}
