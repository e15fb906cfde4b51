/*
 * Ties one location and its Wile Direct key to a device service, a map of LAN devices and at most
 * one current BLE connection. The constructor subscribes to the platform's LAN handler, if one is
 * installed; from then on every reported device is recorded by MAC and passed to the current
 * discovery callback. Device edits go to the shared repository, and their callback fails with -1
 * when the uuid is unknown. A Wile Direct connection keeps its handler in a field until
 * stopWileDirectConnect disconnects it and clears the field.
 */
package jalvelix;

import java.util.HashMap;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.handler.IoTBleConnectHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.lan.IoTLanHandler;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;

/**
 * The user's session in one location: its device service, the LAN devices the platform reports and
 * the Wile Direct connection.
 */
public class DeviceManager {

    private final String TAG = "DeviceManager";
    private final String locationId;
    /**
     * Hex text, kept as given; in this class only getWileDirectKey reads it.
     */
    private final String wileDirectKey;
    private final DeviceService deviceService = new DeviceService();

    /**
     * LAN devices by MAC.
     */
    private final Map<String, IoTDirectDeviceInfo> directDevices = new HashMap<>();
    /**
     * Read on every LAN report, so a callback set later still gets devices reported after that;
     * earlier devices are only in directDevices.
     */
    private DiscoverySmartDeviceCallback discoveryCallback;
    /**
     * Null until connectWileDirect runs, and null again after stopWileDirectConnect.
     */
    private IoTBleConnectHandler bleConnectHandler;

    /**
     * @param wileDirectKey hex
     */
    public DeviceManager(String locationId, String wileDirectKey) {
        this.locationId = locationId;
        this.wileDirectKey = wileDirectKey;
        IoTLanHandler lanHandler = IoTPlatform.getLanHandler();
        // Without an installed LAN handler this manager records no LAN devices.
        if (lanHandler != null) {
            lanHandler.addCallback(info -> {
                // A repeated MAC replaces the earlier info, and the callback fires again for that
                // device.
                directDevices.put(info.getMac(), info);
                if (discoveryCallback != null) {
                    discoveryCallback.onSmartDeviceFound(info);
                }
            });
        }
    }

    public String getLocationId() {
        return locationId;
    }

    public String getWileDirectKey() {
        return wileDirectKey;
    }

    public DeviceService deviceService() {
        return deviceService;
    }

    public Map<String, IoTDirectDeviceInfo> getDirectDevices() {
        // Returns the live map rather than a copy, so callers see later reports and can change the
        // map.
        return directDevices;
    }

    /**
     * @param callback gets each LAN device reported from now on; null detaches
     */
    public void setDiscoveryCallback(DiscoverySmartDeviceCallback callback) {
        this.discoveryCallback = callback;
    }

    public void removeDevice(String uuid, boolean force, RequestCallback<LocalDevice> callback) {
        // An unknown uuid fails with -1 through DeviceService.find, and nothing is deleted.
        LocalDevice device = DeviceService.find(uuid, callback);
        if (device != null) {
            DeviceRepository.database().delete(device);
            callback.onSuccess(device);
        }
    }

    public void removeElementDevice(LocalDevice device, int eId, RequestCallback<LocalDevice> callback) {
        // Map.remove returns the removed label or null, so an element id without a label counts as
        // not found and fails with -1.
        if (device.getElementLabels().remove(eId) == null) {
            callback.onFailure(-1, "not found element " + eId);
        } else {
            callback.onSuccess(device);
        }
    }

    public void setDeviceGroup(LocalDevice device, DeviceGroup group, SuccessStatus status) {
        // Any failure, including an unknown uuid, reaches status as false, and success reaches it
        // as true.
        deviceService.setGroup(device.getUuid(), group.getUuid(), new ItemCallback<LocalDevice>() {
            @Override
            public void onSuccess(LocalDevice item) {
                status.onStatus(true);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                status.onStatus(false);
            }
        });
    }

    public void connectWileDirect(String uuid, int eid, String address, WileDirectDeviceCallback callback) {
        ILogR.D(TAG, "connectWileDirect", uuid, eid, address);
        // CONNECTING is reported before the connect call, so the callback always sees it first.
        callback.onStatus(IoTWileDirectDeviceStatus.CONNECTING);
        // Each call gets a new handler from the platform's supplier; the field keeps only the
        // latest one, and that is the one stopWileDirectConnect ends.
        bleConnectHandler = IoTPlatform.facBleConnectHandler();
        // true maps to CONNECTED; false, which the handler sends on failure or when the link
        // drops, maps to DISCONNECTED.
        bleConnectHandler.connect(address, connected -> callback.onStatus(connected
                ? IoTWileDirectDeviceStatus.CONNECTED : IoTWileDirectDeviceStatus.DISCONNECTED));
    }

    public void stopWileDirectConnect() {
        if (bleConnectHandler != null) {
            bleConnectHandler.disconnect();
            // Clearing the field makes a second stop call do nothing.
            bleConnectHandler = null;
        }
    }
}
