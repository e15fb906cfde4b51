/*
 * Starts and stops the two discovery modes: each start takes the callback that gets found devices,
 * and each mode has its own stop.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;

/**
 * Active discovery (BLE scan and LAN) and passive discovery (devices that connect to a GATT server).
 */
public interface DiscoverySmartDeviceHandler {

    void discovery(DiscoverySmartDeviceCallback callback);

    void stopDiscovery();

    void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback);

    void stopDiscoveryBleWileDirectPassive();
}
