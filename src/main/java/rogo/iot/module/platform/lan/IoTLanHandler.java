/*
 * The host side of LAN discovery: each added callback gets every device that announces itself, and
 * DeviceManager adds one callback per manager.
 */
package rogo.iot.module.platform.lan;

import java.util.function.Consumer;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;

public interface IoTLanHandler {

    /**
     * The callback gets each device that announces itself on the LAN, of type WILEDIRECTLAN.
     */
    void addCallback(Consumer<IoTDirectDeviceInfo> callback);
}
