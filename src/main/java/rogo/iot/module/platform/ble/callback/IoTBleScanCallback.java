/*
 * Receives a BLE scan's results, either already split into service UUIDs, service data and vendor
 * data or as the raw advertisement that AdvertisementParser reads, and also the scan's stop and
 * errors.
 */
package rogo.iot.module.platform.ble.callback;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IoTBleScanCallback {

    void onScanStop();

    void onError(int errorCode, String errorMessage);

    /**
     * Service data is keyed by a UUID string and vendor data by an integer id.
     */
    void onBleDeviceFound(String address, String dName, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> vendorData);

    /**
     * @param advertisementData the raw advertisement: AD structures of length, type and data
     */
    void onBleDeviceFound(String address, String dName, int rssi, byte[] advertisementData);
}
