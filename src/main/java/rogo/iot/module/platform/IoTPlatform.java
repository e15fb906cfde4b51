/*
 * A static registry between the library and the host. install sets all four host parts at once,
 * and the library reads them afterwards. Scan and connect handlers come from suppliers, so each
 * fac call may return a new handler, while the server and LAN handlers are single shared objects.
 * Before install, the fac methods throw NullPointerException and the getters return null, which
 * DeviceManager's constructor checks for the LAN handler.
 */
package rogo.iot.module.platform;

import java.util.function.Supplier;

import rogo.iot.module.platform.ble.handler.IoTBleConnectHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.lan.IoTLanHandler;

/**
 * The seam to the host: the host installs its BLE stack and LAN parts once, and the library asks
 * for them here.
 */
public class IoTPlatform {

    private static Supplier<IoTBleScanHandler> bleScanHandlers;
    private static IoTBleServerHandler bleServerHandler;
    private static Supplier<IoTBleConnectHandler> bleConnectHandlers;
    private static IoTLanHandler lanHandler;

    /**
     * @param serverHandler null when the host has no BLE server
     */
    public static void install(Supplier<IoTBleScanHandler> scanHandlers, IoTBleServerHandler serverHandler,
                               Supplier<IoTBleConnectHandler> connectHandlers, IoTLanHandler lan) {
        // A second install replaces every part, including with null.
        bleScanHandlers = scanHandlers;
        bleServerHandler = serverHandler;
        bleConnectHandlers = connectHandlers;
        lanHandler = lan;
    }

    public static IoTBleScanHandler facBleScanHandler() {
        // Returns whatever the supplier gives, with no caching here.
        return bleScanHandlers.get();
    }

    public static IoTBleServerHandler getBleServerHandler() {
        return bleServerHandler;
    }

    public static IoTBleConnectHandler facBleConnectHandler() {
        return bleConnectHandlers.get();
    }

    public static IoTLanHandler getLanHandler() {
        return lanHandler;
    }
}
