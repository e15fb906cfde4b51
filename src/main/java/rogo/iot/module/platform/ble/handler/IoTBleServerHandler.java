/*
 * The host's GATT server: the library builds a service one characteristic at a time, adds a
 * callback for the server's events, and advertises service UUIDs until stopAdvertise.
 */
package rogo.iot.module.platform.ble.handler;

import java.util.UUID;

import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;

public interface IoTBleServerHandler {

    ServiceBuilder createServiceBuilder(UUID serviceUuid, boolean primary);

    void addCallback(IoTBleServerCallback callback);

    void startAdvertise(UUID[] serviceUuids);

    void stopAdvertise();

    /**
     * Adds characteristics to the service; the descriptor belongs to the last one and ends it.
     * properties and permissions take the GATT bit values.
     */
    interface ServiceBuilder {

        /**
         * Returns the builder so calls can be chained; addDescriptor returns nothing, so it ends
         * the chain.
         */
        ServiceBuilder addCharacteristic(UUID charUuid, int properties, int permissions);

        void addDescriptor(UUID descUuid, int permissions);
    }
}
