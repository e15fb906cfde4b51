/*
 * Serves device queries and changes for the SDK from a local device repository, and finds a
 * WileDirect device over BLE before handing it to the manager. Read methods map LocalDevice rows
 * to IoTDevice through DeviceRepository, filtered by the manager's location, a group or a root
 * uuid. Changes go through the manager or its deviceService, and most successes reread the device
 * from the repository before calling back. startWileDirectDevice stores the target uuid, eid, key
 * checksum and callback in fields and then scans. bleScanCallback reads those fields for each
 * advertisement, so it can match only after a start and before stopWileDirectDevice clears
 * deviceUuid.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class DeviceHandlerImpl implements DeviceHandler {

    private final String TAG = "DeviceHandler";
    private DeviceManager manager;

    /**
     * Target of the current WileDirect search: the root's uuid for a sub-device, else the device's
     * own uuid. Each decoded advertisement is compared against it, and once stopWileDirectDevice
     * sets it to null, String.equals can no longer match.
     */
    private String deviceUuid;
    private int eid;
    /**
     * Checksum of the manager's WileDirect key bytes, added to the first service-data byte to undo
     * the shift on the product ID.
     */
    private byte checkSum;

    /**
     * Receives the connection statuses relayed from manager.connectWileDirect; it is replaced on
     * each start.
     */
    private WileDirectDeviceCallback wileDirectCallback;

    public DeviceHandlerImpl(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void updateDeviceLabel(String uuid, String label, HashMap<Integer, String> elementLabel, RequestCallback<IoTDevice> callback) {

        // The device handed back is reread from the repository by the returned item's uuid, so the
        // caller sees the stored state mapped to IoTDevice rather than the LocalDevice itself.
        manager.deviceService().updateLabel(uuid, label, elementLabel, new ItemCallback<LocalDevice>() {
            @Override
            public void onSuccess(LocalDevice item) {
                callback.onSuccess(findDevice(item.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    /**
     * Looks up one LocalDevice by its uuid field and returns it as IoTDevice; the label, group,
     * get and WileDirect paths all use it.
     */
    public IoTDevice findDevice(String deviceUuid) {
        return DeviceRepository.database().getItem(LocalDevice.class, IoTDevice.class, "uuid", deviceUuid);
    }

    @Override
    public Collection<IoTDevice> getAll() {
        ILogR.D(TAG, "getAll", manager.getLocationId());
        // Returns only devices whose locationId matches the manager's current location;
        // getUserDevices below ignores location.
        return DeviceRepository.database().getItems(LocalDevice.class, IoTDevice.class, "locationId", manager.getLocationId());
    }

    @Override
    public Collection<IoTDevice> getUserDevices() {
        return DeviceRepository.database().getAll(LocalDevice.class, IoTDevice.class);
    }

    @Override
    public Collection<IoTDevice> getByGroup(String groupId) {
        ILogR.D(TAG, "getByGroup", groupId);
        return DeviceRepository.database().getItems(LocalDevice.class, IoTDevice.class, "groupId", groupId);
    }

    @Override
    public Collection<IoTDevice> getByControlable() {
        // Filters the current location's devices, so a controllable device of another location
        // never appears.
        ArrayList<IoTDevice> iotDevices = new ArrayList<>();
        Collection<IoTDevice> devices = getAll();
        for (IoTDevice device : devices) {
            if (device.isControlable())
                iotDevices.add(device);
        }

        return iotDevices;
    }

    @Override
    public Collection<IoTDevice> getBySupportAutomation() {
        ArrayList<IoTDevice> iotDevices = new ArrayList<>();
        Collection<IoTDevice> devices = getAll();

        // A device qualifies by its own type or, for any other type, by at least one qualifying
        // feature. For example, a device of type 7 with features {1, 37} is added through the
        // feature check, while a device of type 3 is added whatever its features.
        for (IoTDevice device : devices) {
            switch (device.getDevType()) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                    iotDevices.add(device);
                    break;
                default:
                    if (supportsAutomation(device.getFeatures())) {
                        iotDevices.add(device);
                    }
                    break;
            }
        }
        return iotDevices;
    }

    /**
     * Returns true at the first listed feature, and a null array counts as no features. The list
     * is the device-type list plus 37, so 37 qualifies only as a feature.
     */
    private boolean supportsAutomation(int[] features) {
        if (features == null) {
            return false;
        }
        for (int feature : features) {
            switch (feature) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 37:
                    return true;
            }
        }
        return false;
    }

    @Override
    public void delete(String uuid, RequestCallback<Boolean> callback) {
        // Success reports true whatever LocalDevice the manager returns.
        manager.removeDevice(uuid, false, new RequestCallback<LocalDevice>() {
            @Override
            public void onSuccess(LocalDevice device) {
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void forceDelete(String uuid, RequestCallback<IoTDevice> callback) {
        // Makes the same removeDevice call as delete, but reports success with a null device.
        manager.removeDevice(uuid, false, new RequestCallback<LocalDevice>() {
            @Override
            public void onSuccess(LocalDevice device) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void deleteElementDevice(String uuid, int eId, RequestCallback<IoTDevice> callback) {

        LocalDevice localDevice = DeviceRepository.database().getItem(LocalDevice.class, "uuid", uuid);
        // An unknown uuid fails with -1.
        if (localDevice != null) {

            // The manager receives the repository's LocalDevice rather than the uuid, and the
            // LocalDevice it returns is passed straight to the caller.
            manager.removeElementDevice(localDevice, eId, new RequestCallback<LocalDevice>() {
                @Override
                public void onSuccess(LocalDevice localDevice) {
                    callback.onSuccess(localDevice);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    callback.onFailure(errorCode, errorMessage);
                }
            });

        } else {
            callback.onFailure(-1, "not found this device");
        }
    }

    @Override
    public void setDeviceGroup(String uuid, String groupUuid, RequestCallback<IoTDevice> callback) {

        LocalDevice localDevice = DeviceRepository.database().getItem(LocalDevice.class, "uuid", uuid);
        DeviceGroup deviceGroup = DeviceRepository.database().getItem(DeviceGroup.class, "uuid", groupUuid);
        // Both the device and the target group must exist in the repository; if either is missing,
        // the call fails with -1.
        if (localDevice != null && deviceGroup != null) {
            // Listed types are regrouped through deviceService, whose errors reach the caller
            // unchanged. Every other type goes through the manager, whose boolean result carries
            // no error detail.
            switch (localDevice.getDevType()) {
                case 4:
                case 5:
                case 33:

                case 239:
                case 240:
                case 241:
                    manager.deviceService().setGroup(localDevice.getUuid(), deviceGroup.getUuid(), new ItemCallback<LocalDevice>() {
                        @Override
                        public void onSuccess(LocalDevice item) {
                            callback.onSuccess(findDevice(item.getUuid()));
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            callback.onFailure(errorCode, errorMessage);
                        }
                    });
                    break;
                default:
                    // A false status becomes the generic -1 failure; on true the device is reread,
                    // so the caller sees the new group.
                    manager.setDeviceGroup(localDevice, deviceGroup, status -> {
                        if (status) {
                            callback.onSuccess(findDevice(localDevice.getUuid()));
                        } else {
                            callback.onFailure(-1, "failure");
                        }
                    });
                    break;
            }
        } else {
            callback.onFailure(-1, "not found thid device");
        }

    }

    @Override
    public Collection<IoTDevice> getSubDevices(String uuid) {
        // Sub-devices are the rows whose rootUuid equals the given uuid.
        return DeviceRepository.database().getItems(LocalDevice.class, IoTDevice.class, "rootUuid", uuid);
    }

    @Override
    public void checkNewFirmVersion(String module, RequestCallback<Boolean> callback) {

    }

    @Override
    public void requestOta(String module, RequestCallback<Boolean> callback) {

    }

    @Override
    public Collection<IoTDevice> getLinkedDevice(String id) {
        return null;
    }

    @Override
    public void setLinkedDevices(String deviceid, String[] othersid, SuccessStatus callback) {

    }

    @Override
    public void startWileDirectDevice(String deviceId, WileDirectDeviceCallback callback) {
        // An unknown deviceId returns without scanning or calling back.
        IoTDevice device = findDevice(deviceId);
        if (device != null) {
            // A sub-device is reached through its root, so the root's uuid and eid are used. If
            // the root row is missing, the eid falls back to 0 while the uuid still names the
            // root.
            if (device.getRootUuid() != null) {
                deviceUuid = device.getRootUuid();
                IoTDevice root = findDevice(device.getRootUuid());
                if (root != null) {
                    eid = root.getEid();
                } else {
                    eid = 0;
                }
            } else {
                deviceUuid = device.getUuid();
                eid = device.getEid();
            }

            // Recomputed on every start, so a changed key takes effect at the next search.
            checkSum = ByteUtil.getCheckSum(ByteUtil.hexToBytes(manager.getWileDirectKey()));
            ILogR.D(TAG, "startWileDirectConnect", deviceId, deviceUuid, String.format("%02x", checkSum), manager.getWileDirectKey());
            this.wileDirectCallback = callback;

            // The handler is kept across starts until stopWileDirectDevice drops it; the next
            // start then asks the platform for a new one.
            if (bleScanHandler == null) {
                bleScanHandler = IoTPlatform.facBleScanHandler();
            }

            // The fields above must be set before the callback is registered, because it reads
            // them for every result the scan delivers.
            bleScanHandler.addCallback(bleScanCallback);
            bleScanHandler.scan();

        }
    }

    @Override
    public void stopWileDirectDevice() {
        // After deviceUuid is cleared, any later advertisement fails the match, so no connection
        // starts from it.
        ILogR.D(TAG, "stopWileDirectConnect", deviceUuid);
        deviceUuid = null;
        if (bleScanHandler != null) {
            bleScanHandler.stop();
        }
        bleScanHandler = null;
        manager.stopWileDirectConnect();
    }

    /**
     * Only the raw-advertisement overload acts, and the other callbacks are empty. It decodes a
     * product ID from the provisioning service data and connects once that ID equals deviceUuid.
     */
    private IoTBleScanCallback bleScanCallback = new IoTBleScanCallback() {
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

            List<UUID> serviceUuidList = AdvertisementParser.parseServiceUuids(advertisementData);
            // Advertisements without the provisioning service UUID are ignored.
            if (serviceUuidList.contains(BleUuids.PROV_SERVICE_UUID)) {

                byte[] serviceData = AdvertisementParser.parseServiceData(advertisementData);

                ILogR.D(TAG, "onBleDeviceFound:UUID_WILEDIRECT_SERVICE_PROV", ByteUtil.bytesToHex(serviceData));

                // The data needs the shift byte plus twelve ID bytes, so at least 13 bytes;
                // shorter data is dropped.
                if (serviceData != null && serviceData.length > 12) {

                    ILogR.D(TAG, "advertisementData :", ByteUtil.bytesToHex(advertisementData));

                    // bytes 1..12 are shifted by the first byte plus the key checksum
                    byte shift = (byte) (serviceData[0] + checkSum);

                    // productID is 24 lowercase hex characters and must equal deviceUuid exactly,
                    // case included. For example, with serviceData[0]=0x10 and checkSum=0x05,
                    // shift is 0x15. A byte of 0x20 decodes to "0b", and 0x03 wraps through the
                    // byte cast to "ee".
                    String productID = "";

                    for (int i = 1; i < 13; i++) {
                        productID += String.format("%02x", (byte) (serviceData[i] - shift));
                    }

                    int eIdFromAdv = 0;

                    if (serviceData.length == 15) {
                        eIdFromAdv = ByteUtil.getUShort(serviceData[13], serviceData[14]);
                    }

                    // A connection needs both the exact match and a WileDirect product entry for
                    // the ID.
                    if (productID.equals(deviceUuid)) {
                        if (DeviceRepository.findWileDirectProduct(productID) != null) {
                            bleScanHandler.stop();
                            ILogR.D(TAG, "found UUID_WILEDIRECT_SERVICE_PROV FOUND DEVICE", productID);

                            // Connects with the eid stored at start, not one from the
                            // advertisement, and with the BLE address that sent it. Statuses are
                            // relayed only while wileDirectCallback is set.
                            manager.connectWileDirect(deviceUuid, eid, address, new WileDirectDeviceCallback() {
                                @Override
                                public void onStatus(IoTWileDirectDeviceStatus ioTWileDirectDeviceStatus) {
                                    if (wileDirectCallback != null)
                                        wileDirectCallback.onStatus(ioTWileDirectDeviceStatus);
                                }
                            });

                        }
                    }

                }
            }
        }
    };

    /**
     * Created lazily by startWileDirectDevice and set to null by stopWileDirectDevice.
     */
    private IoTBleScanHandler bleScanHandler;

    @Override
    public Object get(String uuid) {
        // Same lookup as findDevice, returned as Object.
        return findDevice(uuid);
    }
}
