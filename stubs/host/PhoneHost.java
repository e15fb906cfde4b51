/*
 * advertise keeps only the latest advertisement per address and hands it to each scan handler, and
 * a handler that starts scanning replays all advertisements recorded so far. ConnectHandler
 * connects only to an address that has advertised, and the GattServer's advertising flag decides
 * whether connectCentral can succeed. write and enableNotification throw for a characteristic that
 * no service builder added.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import jalvelix.BleUuids;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleConnectHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.utils.ByteUtil;

/**
 * STAND-IN for the host: the phone's BLE stack (scanner, GATT server, connections) and the LAN,
 * with the devices on them. A program or test installs it into IoTPlatform and plays the devices
 * through it: BLE devices that advertise raw bytes, a central that uses the GATT server, and LAN
 * devices that announce themselves. Everything is delivered synchronously, on the caller's thread.
 */
public class PhoneHost {

    /** address to advertisement, in the order the devices started advertising */
    private final Map<String, Advertisement> advertisements = new LinkedHashMap<>();
    private final List<ScanHandler> scanHandlers = new ArrayList<>();
    private final List<Consumer<IoTDirectDeviceInfo>> lanCallbacks = new ArrayList<>();
    private final GattServer server = new GattServer();

    public static PhoneHost install() {
        PhoneHost host = new PhoneHost();
        IoTPlatform.install(host::newScanHandler, host.server, () -> host.new ConnectHandler(), host.lanCallbacks::add);
        return host;
    }

    /**
     * The device at this address starts (or goes on) advertising; every scanning handler gets it.
     */
    public void advertise(String address, String name, int rssi, byte[] advertisementData) {
        Advertisement advertisement = new Advertisement(address, name, rssi, advertisementData);
        advertisements.put(address, advertisement);
        for (ScanHandler handler : new ArrayList<>(scanHandlers)) {
            handler.deliver(advertisement);
        }
    }

    /**
     * A LAN device announces its MAC and product id.
     */
    public void announceLan(String mac, String productId) {
        IoTDirectDeviceInfo info = new IoTDirectDeviceInfo(mac, productId, 0, null, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN);
        for (Consumer<IoTDirectDeviceInfo> callback : new ArrayList<>(lanCallbacks)) {
            callback.accept(info);
        }
    }

    /** AD structures one after another. */
    public static byte[] advertisement(byte[]... structures) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] structure : structures) {
            bytes.write(structure, 0, structure.length);
        }
        return bytes.toByteArray();
    }

    /** An AD structure: length, type, data. */
    public static byte[] structure(int type, byte... data) {
        return advertisement(new byte[]{(byte) (data.length + 1), (byte) type}, data);
    }

    /** A 16-bit UUID on air, little-endian. */
    public static byte[] uuid16(UUID uuid) {
        int value = (int) (uuid.getMostSignificantBits() >>> 32);
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * A provisioned Wile Direct device's advertisement: bytes 1..12 of its service data are the
     * device uuid shifted by byte 0 plus the key's checksum.
     */
    public static byte[] provisionedAdvertisement(String deviceUuid, int keyCheckSum) {
        byte[] serviceData = new byte[15];
        System.arraycopy(uuid16(BleUuids.PROV_SERVICE_UUID), 0, serviceData, 0, 2);
        serviceData[2] = 0x7F;
        byte shift = (byte) (serviceData[2] + keyCheckSum);
        byte[] id = ByteUtil.hexToBytes(deviceUuid);
        for (int i = 0; i < 12; i++) {
            serviceData[3 + i] = (byte) (id[i] + shift);
        }
        return advertisement(structure(0x03, uuid16(BleUuids.PROV_SERVICE_UUID)), structure(0x16, serviceData));
    }

    public boolean isAdvertising() {
        return server.advertising;
    }

    /**
     * A central connects to the GATT server; it can only while the server advertises.
     */
    public boolean connectCentral(String address) {
        if (!server.advertising) {
            return false;
        }
        server.each(callback -> callback.onConnecting(address));
        server.each(callback -> callback.onConnected(address));
        return true;
    }

    public void enableNotification(String address, UUID charUuid) {
        server.check(charUuid);
        server.each(callback -> callback.onNotificationEnableStatus(address, charUuid, true));
    }

    /**
     * @return whether every server callback acknowledged the write
     */
    public boolean write(UUID charUuid, byte[] value) {
        server.check(charUuid);
        boolean acknowledged = true;
        int id = server.requestId++;
        for (IoTBleServerCallback callback : new ArrayList<>(server.callbacks)) {
            acknowledged &= callback.onWriteRequestStatus(charUuid, id, value);
        }
        return acknowledged;
    }

    public void disconnectCentral(String address) {
        server.each(callback -> callback.onDisconnecting(address));
        server.each(callback -> callback.onDisconnected(address));
    }

    private IoTBleScanHandler newScanHandler() {
        ScanHandler handler = new ScanHandler();
        scanHandlers.add(handler);
        return handler;
    }

    private static class Advertisement {
        final String address;
        final String name;
        final int rssi;
        final byte[] data;

        Advertisement(String address, String name, int rssi, byte[] data) {
            this.address = address;
            this.name = name;
            this.rssi = rssi;
            this.data = data;
        }
    }

    private class ScanHandler implements IoTBleScanHandler {
        private final Set<IoTBleScanCallback> callbacks = new LinkedHashSet<>();
        private boolean scanning;

        @Override
        public void addCallback(IoTBleScanCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void scan() {
            scanning = true;
            for (Advertisement advertisement : new ArrayList<>(advertisements.values())) {
                deliver(advertisement);
            }
        }

        @Override
        public void stop() {
            scanning = false;
        }

        void deliver(Advertisement advertisement) {
            for (IoTBleScanCallback callback : new ArrayList<>(callbacks)) {
                // a callback may stop the scan while a result is being delivered
                if (scanning) {
                    callback.onBleDeviceFound(advertisement.address, advertisement.name, advertisement.rssi, advertisement.data);
                }
            }
        }
    }

    private static class GattServer implements IoTBleServerHandler {
        private final List<IoTBleServerCallback> callbacks = new ArrayList<>();
        private final Set<UUID> characteristics = new HashSet<>();
        private boolean advertising;
        private int requestId;

        @Override
        public ServiceBuilder createServiceBuilder(UUID serviceUuid, boolean primary) {
            return new ServiceBuilder() {
                @Override
                public ServiceBuilder addCharacteristic(UUID charUuid, int properties, int permissions) {
                    characteristics.add(charUuid);
                    return this;
                }

                @Override
                public void addDescriptor(UUID descUuid, int permissions) {
                }
            };
        }

        @Override
        public void addCallback(IoTBleServerCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void startAdvertise(UUID[] serviceUuids) {
            advertising = true;
        }

        @Override
        public void stopAdvertise() {
            advertising = false;
        }

        void each(Consumer<IoTBleServerCallback> event) {
            for (IoTBleServerCallback callback : new ArrayList<>(callbacks)) {
                event.accept(callback);
            }
        }

        void check(UUID charUuid) {
            if (!characteristics.contains(charUuid)) {
                throw new IllegalArgumentException("the GATT server has no characteristic " + charUuid);
            }
        }
    }

    /**
     * One connection; it succeeds only to an address that is advertising, and a disconnect reports
     * false as the phone's stack does.
     */
    private class ConnectHandler implements IoTBleConnectHandler {
        private SuccessStatus status;

        @Override
        public void connect(String address, SuccessStatus status) {
            boolean connected = advertisements.containsKey(address);
            this.status = connected ? status : null;
            status.onStatus(connected);
        }

        @Override
        public void disconnect() {
            if (status != null) {
                status.onStatus(false);
                status = null;
            }
        }
    }
}
