/*
 * Finds unprovisioned smart devices in two ways and reports them through SDK callbacks. Active
 * discovery runs a BLE scan and also takes LAN devices from the manager. It merges both into
 * deviceMap, keyed by address, so a device is stored once and its rssi refreshed, and reports
 * results to activeCallback. Passive discovery makes this side a BLE GATT server that advertises
 * the provisioning service. A central connects and enables notifications on the notify
 * characteristic, which creates pendingDevice; it then writes a zero byte followed by its product
 * ID, and a known product is reported to passiveCallback.
 */
package jalvelix;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class DiscoveryHandlerImpl implements DiscoverySmartDeviceHandler {
    private final String TAG = "DiscoverySmartDeviceHandler";

    private DeviceManager manager;
    private IoTBleScanHandler bleScanHandler;
    private IoTBleServerHandler bleServerHandler;
    byte[] nonce;

    /**
     * The field is read at each scan or LAN report rather than captured, so a later discovery call
     * redirects results that are already coming in.
     */
    DiscoverySmartDeviceCallback activeCallback;
    DiscoverySmartDeviceCallback passiveCallback;

    /**
     * Keyed by BLE address for scan results and by MAC for LAN results. It is cleared only when
     * the scan handler is first created, so entries survive stopDiscovery and later discovery
     * calls.
     */
    private final HashMap<String, IoTDirectDeviceInfo> deviceMap;
    /**
     * Holds the device of the central that last enabled notifications. It is null before that and
     * after a disconnect, and writes are ignored while it is null.
     */
    private IoTDirectDeviceInfo pendingDevice;

    public DiscoveryHandlerImpl(DeviceManager manager) {
        this.manager = manager;
        deviceMap = new HashMap<>();
        // When the platform has no server handler, no service is built and passive discovery does
        // nothing.
        bleServerHandler = IoTPlatform.getBleServerHandler();
        if (bleServerHandler != null) {
            // properties and permissions use the GATT bit values
            bleServerHandler.createServiceBuilder(BleUuids.PROV_SERVER_SERVICE_UUID, true)
                    .addCharacteristic(BleUuids.CHAR_WRITE_UUID,
                            8,
                            16)

                    .addCharacteristic(BleUuids.CHAR_NOTIFY_UUID,
                            18,
                            1)

                    .addDescriptor(BleUuids.DESC_UUID,
                            17);

            bleServerHandler.addCallback(new IoTBleServerCallback() {

                @Override
                public byte[] getResponseReadRequest(UUID charUuid, int id, byte[] value) {
                    ILogR.D(TAG, "getResponseReadRequest", ByteUtil.bytesToHex(value));
                    // Every read request gets an empty value.
                    return new byte[0];
                }

                @Override
                public boolean onWriteRequestStatus(UUID charUuid, int id, byte[] value) {
                    ILogR.D(TAG, "onWriteRequestStatus", charUuid, ByteUtil.bytesToHex(value));

                    // A write counts only when it starts with 0, passive discovery is on and the
                    // writer has already enabled notifications. The remaining bytes become
                    // uppercase hex, so {0x00, 0xAB, 0x01} gives "AB01".
                    if (value.length > 0 && value[0] == 0 && passiveCallback != null && pendingDevice != null) {
                        String uuid = "";
                        for (int i = 1; i < value.length; i++) {
                            uuid += String.format("%02X", value[i]);
                        }

                        ILogR.D(TAG, "onDevice request ready config", uuid);
                        // Unknown product IDs are dropped without a report. A known one is stamped
                        // on the pending device as passive WileDirect BLE and reported.
                        if (DeviceRepository.findProductModel(uuid) != null) {
                            pendingDevice.setTypeConnect(IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_PASSIVE);
                            pendingDevice.setProductId(uuid);
                            passiveCallback.onSmartDeviceFound(pendingDevice);
                        }
                    }

                    // Every write is acknowledged with true, including ones ignored above.
                    return true;
                }

                @Override
                public void onNotificationEnableStatus(String deviceAddress, UUID charUuid, boolean status) {
                    ILogR.D(TAG, "onNotificationEnableStatus", deviceAddress, charUuid, status);
                    // Enabling notifications on the notify characteristic arms a fresh pending
                    // device for that address, replacing any earlier one.
                    if (charUuid.equals(BleUuids.CHAR_NOTIFY_UUID)) {
                        pendingDevice = new IoTDirectDeviceInfo(deviceAddress);
                    }
                }

                @Override
                public void onConnecting(String deviceAddress) {
                    ILogR.D(TAG, "onConnecting", deviceAddress);
                    // Advertising stops as soon as a central connects, and onDisconnected restarts
                    // it.
                    bleServerHandler.stopAdvertise();
                }

                @Override
                public void onConnected(String deviceAddress) {
                    ILogR.D(TAG, "onConnected", deviceAddress);
                }

                @Override
                public void onDisconnecting(String deviceAddress) {
                    ILogR.D(TAG, "onDisconnecting", deviceAddress);
                }

                @Override
                public void onDisconnected(String deviceAddress) {
                    ILogR.D(TAG, "onDisconnected", deviceAddress);
                    // The central's pending device ends with it. Stop before start, so a disconnect
                    // restarts advertising from a stopped state while passive discovery is on.
                    pendingDevice = null;
                    bleServerHandler.stopAdvertise();
                    if (passiveCallback != null)
                        bleServerHandler.startAdvertise(new UUID[]{BleUuids.PROV_SERVER_SERVICE_UUID});
                }

                @Override
                public void onNotificationSent() {
                    ILogR.D(TAG, "onNotificationSent");
                }
            });
        }
    }

    @Override
    public void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback) {
        if (bleServerHandler != null) {
            bleServerHandler.stopAdvertise();
            // Advertising is stopped first so the restart begins from a stopped state. A new nonce
            // is then taken from the current time in milliseconds.
            nonce = ByteUtil.longToBytes(new Date().getTime());
            ILogR.D(TAG, "discoveryBleWileDirectPassive:");
            bleServerHandler.startAdvertise(new UUID[]{BleUuids.PROV_SERVER_SERVICE_UUID});
            // The callback is stored only when a server handler exists, so without one nothing is
            // ever reported.
            this.passiveCallback = callback;
        }
    }

    @Override
    public void stopDiscoveryBleWileDirectPassive() {
        // With the callback cleared, writes are ignored and onDisconnected no longer restarts
        // advertising.
        passiveCallback = null;
        if (bleServerHandler != null) {
            bleServerHandler.stopAdvertise();
        }
    }

    @Override
    public void discovery(DiscoverySmartDeviceCallback callback) {
        // On repeat calls, replacing the callback is enough, because the scan handler and its
        // callback are built only once.
        activeCallback = callback;
        if (bleScanHandler == null) {
            deviceMap.clear();
            bleScanHandler = IoTPlatform.facBleScanHandler();
            bleScanHandler.addCallback(new IoTBleScanCallback() {
                @Override
                public void onScanStop() {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }

                @Override
                public void onBleDeviceFound(String address, String dName, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> vendorData) {

                }

                @Override
                public void onBleDeviceFound(String address, String dName, int rssi, byte[] advertisementData) {
                    // After stopDiscovery clears the callback, any results still delivered are
                    // dropped.
                    if(activeCallback == null)
                        return;

                    List<UUID> serviceUuidList = AdvertisementParser.parseServiceUuids(advertisementData);
                    if (serviceUuidList.contains(BleUuids.UNPROV_ACTIVE_SERVICE_UUID)) {
                        ILogR.D(TAG, "found UUID_WILEDIRECT_SERVICE_UNPROV_ACTIVE", address, dName);
                        // The product ID comes from the name when the name itself is one, else
                        // from a pattern in the name, and last from the advertisement data.
                        String productId = null;
                        if (DeviceRepository.isProductId(dName)) {
                            productId = dName;
                        } else {
                            productId = AdvertisementParser.parseProductIdFromName(dName);
                        }

                        if (productId == null) {
                            productId = AdvertisementParser.parseProductIdFromData(advertisementData);
                        }

                        if (productId != null) {
                            IoTProductModel productModel = DeviceRepository.findProductModel(productId);
                            // Products missing from the repository are ignored.
                            if (productModel == null) {
                                return;
                            }
                            switch (productModel.getProtocol()) {
                                case 20:
                                    // A BLE sighting replaces an entry first found over LAN, so
                                    // the device is then reported as active WileDirect BLE; a
                                    // repeat BLE sighting only refreshes rssi. Each advertisement
                                    // is reported, so the callback gets the same object many
                                    // times.
                                    if (!deviceMap.containsKey(address) || deviceMap.get(address).getTypeConnect() == IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN) {
                                        deviceMap.put(address, new IoTDirectDeviceInfo(address, productId, rssi, advertisementData, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE).updateLabel(productModel.getName()));
                                    } else{
                                        deviceMap.get(address).setRssi(rssi);
                                    }
                                    ILogR.D(TAG, "onSmartConfigDeviceFound", dName);
                                    activeCallback.onSmartDeviceFound(deviceMap.get(address));
                                    break;
                                default:
                                    break;
                            }

                        } else {
                            ILogR.D(TAG, "not found smart config for name ", dName);
                        }

                    } else {
                        // Other advertisements are parsed for a product ID from the name and data
                        // together.
                        String productId = AdvertisementParser.parseProductIdFromAdvertisement(dName, advertisementData);
                        if (productId != null) {
                            IoTProductModel productModel = DeviceRepository.findProductModel(productId);
                            if (productModel == null) {
                                return;
                            }
                            switch (productModel.getProtocol()) {
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                    // Here an existing entry of any type, LAN included, is kept
                                    // and only its rssi refreshed; the first sighting creates a
                                    // MESH entry.
                                    if (!deviceMap.containsKey(address)) {
                                        deviceMap.put(address, new IoTDirectDeviceInfo(address, productId, rssi, advertisementData, IoTDirectDeviceInfo.TypeConnect.MESH).updateLabel(productModel.getName()));
                                    } else {
                                        deviceMap.get(address).setRssi(rssi);
                                    }
                                    activeCallback.onSmartDeviceFound(deviceMap.get(address));
                                    break;
                                default:
                                    break;
                            }
                        }


                    }
                }
            });
        }

        //tim thong qua lan
        Collection<IoTDirectDeviceInfo> lanDeviceInfos = manager.getDirectDevices().values();

        // Devices the manager already knows over LAN are reported first, and later ones come
        // through the discovery callback; scanning starts after both.
        for (IoTDirectDeviceInfo info : lanDeviceInfos) {
            reportLanDevice(info, activeCallback);
        }

        manager.setDiscoveryCallback(info -> reportLanDevice(info, activeCallback));
        bleScanHandler.scan();
    }

    private void reportLanDevice(IoTDirectDeviceInfo info, DiscoverySmartDeviceCallback callback) {
        ILogR.D(TAG, "smartConfigDevice over lan found", info.getProductId());
        // LAN devices share the map through their MAC. A new MAC is stored and reported. A known
        // one is reported again only if its stored entry is itself LAN, and that entry is not
        // replaced, so a device first seen over BLE is not reported from LAN.
        IoTDirectDeviceInfo old = deviceMap.get(info.getMac());
        if (old == null) {
            deviceMap.put(info.getMac(), info);
            callback.onSmartDeviceFound(info);
        } else {
            if (old.getTypeConnect() == IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN) {
                callback.onSmartDeviceFound(info);
            }
        }
    }


    @Override
    public void stopDiscovery() {
        ILogR.D(TAG, "stopDiscovery");
        activeCallback = null;
        // The scan handler is kept, so the next discovery reuses it and does not clear deviceMap.
        manager.setDiscoveryCallback(null);
        if (bleScanHandler != null) {
            bleScanHandler.stop();
        }
    }

}
