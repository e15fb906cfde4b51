/*
 * Events that the host's GATT server passes to the library: read and write requests on a
 * characteristic, a central turning notifications on or off, connection changes and sent
 * notifications. The read bytes and the write's boolean are return values, so the callback itself
 * decides what goes back to the central.
 */
package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

/**
 * GATT server events, in the order a central causes them.
 */
public interface IoTBleServerCallback {

    /**
     * Returns the bytes that answer a read of charUuid.
     */
    byte[] getResponseReadRequest(UUID charUuid, int id, byte[] value);

    /**
     * @return whether the write is acknowledged
     */
    boolean onWriteRequestStatus(UUID charUuid, int id, byte[] value);

    void onNotificationEnableStatus(String deviceAddress, UUID charUuid, boolean status);

    void onConnecting(String deviceAddress);

    void onConnected(String deviceAddress);

    void onDisconnecting(String deviceAddress);

    void onDisconnected(String deviceAddress);

    void onNotificationSent();
}
