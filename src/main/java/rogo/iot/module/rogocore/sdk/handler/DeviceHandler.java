/*
 * The app-facing device API. Reads return collections of IoTDevice, and edits answer through
 * RequestCallback or SuccessStatus. Only one Wile Direct connection is current at a time: it is
 * started for a device id and stopped without arguments.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Device queries and edits, and the Wile Direct connection to a device.
 */
public interface DeviceHandler {

    /**
     * Returns Object rather than IoTDevice, so callers must check the type or cast.
     */
    Object get(String uuid);

    Collection<IoTDevice> getAll();

    Collection<IoTDevice> getUserDevices();

    Collection<IoTDevice> getByGroup(String groupId);

    Collection<IoTDevice> getByControlable();

    Collection<IoTDevice> getBySupportAutomation();

    Collection<IoTDevice> getSubDevices(String uuid);

    void updateDeviceLabel(String uuid, String label, HashMap<Integer, String> elementLabel, RequestCallback<IoTDevice> callback);

    /**
     * delete answers a Boolean, while forceDelete answers the removed device.
     */
    void delete(String uuid, RequestCallback<Boolean> callback);

    void forceDelete(String uuid, RequestCallback<IoTDevice> callback);

    void deleteElementDevice(String uuid, int eId, RequestCallback<IoTDevice> callback);

    void setDeviceGroup(String uuid, String groupUuid, RequestCallback<IoTDevice> callback);

    void checkNewFirmVersion(String module, RequestCallback<Boolean> callback);

    void requestOta(String module, RequestCallback<Boolean> callback);

    Collection<IoTDevice> getLinkedDevice(String id);

    void setLinkedDevices(String deviceid, String[] othersid, SuccessStatus callback);

    void startWileDirectDevice(String deviceId, WileDirectDeviceCallback callback);

    /**
     * Takes no id, so it ends whichever connection is current.
     */
    void stopWileDirectDevice();
}
