import java.util.Arrays;
import java.util.UUID;

import host.PhoneHost;
import jalvelix.BleUuids;
import jalvelix.DeviceGroup;
import jalvelix.DeviceHandlerImpl;
import jalvelix.DeviceManager;
import jalvelix.DeviceRepository;
import jalvelix.DiscoveryHandlerImpl;
import jalvelix.LocalDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.utils.ByteUtil;

/**
 * Plays the app: fills the repository, lists the location's devices, discovers devices and starts a
 * Wile Direct connection, against the stand-in host from stubs/.
 */
public class Example {

    public static void main(String[] args) {
        PhoneHost host = PhoneHost.install();

        String key = "A1B2C3D4";
        String lampUuid = "0123456789abcdef01234567";
        DeviceRepository.database().save(new IoTProductModel("AB01", "Wile Lamp", 20));
        DeviceRepository.database().save(new IoTProductModel("3A01", "Mesh Switch", 30));
        DeviceRepository.database().save(new DeviceGroup("living-room"));
        DeviceRepository.database().save(new LocalDevice(lampUuid, "Lamp", "home", "living-room", null, 1, 4, null, true, "AB01"));
        DeviceRepository.database().save(new LocalDevice("switch-1", "Switch", "home", null, null, 0, 7, new int[]{37}, true, "3A01"));
        DeviceRepository.database().save(new LocalDevice("sensor-9", "Cabin sensor", "cabin", null, null, 0, 3, null, false, "3A01"));

        DeviceManager manager = new DeviceManager("home", key);
        DeviceHandlerImpl deviceHandler = new DeviceHandlerImpl(manager);
        for (IoTDevice device : deviceHandler.getAll()) {
            System.out.println("device in home: " + device.getUuid() + " " + device.getLabel() + " group " + device.getGroupId());
        }

        // Two unprovisioned BLE devices (product id in the name, and in manufacturer data) and a LAN device.
        host.advertise("AA:00:00:00:00:01", "lamp_AB01", -50, structure(0x03, uuid16(BleUuids.UNPROV_ACTIVE_SERVICE_UUID)));
        host.advertise("AA:00:00:00:00:02", "switch", -60, structure(0xFF, new byte[]{0x59, 0x00, 0x3A, 0x01}));
        host.announceLan("BB:00:00:00:00:01", "AB01");
        DiscoveryHandlerImpl discoveryHandler = new DiscoveryHandlerImpl(manager);
        discoveryHandler.discovery(info -> System.out.println("found " + info.getMac() + " " + info.getProductId() + " " + info.getTypeConnect() + " " + info.getLabel()));
        discoveryHandler.stopDiscovery();

        // The provisioned lamp advertises its uuid, shifted by byte 0 plus the key's checksum.
        byte[] serviceData = new byte[15];
        System.arraycopy(uuid16(BleUuids.PROV_SERVICE_UUID), 0, serviceData, 0, 2);
        serviceData[2] = 0x10;
        byte shift = (byte) (serviceData[2] + ByteUtil.getCheckSum(ByteUtil.hexToBytes(key)));
        byte[] uuid = ByteUtil.hexToBytes(lampUuid);
        for (int i = 0; i < 12; i++) {
            serviceData[3 + i] = (byte) (uuid[i] + shift);
        }
        byte[] serviceList = structure(0x03, uuid16(BleUuids.PROV_SERVICE_UUID));
        byte[] advertisement = Arrays.copyOf(serviceList, serviceList.length + 17);
        System.arraycopy(structure(0x16, serviceData), 0, advertisement, serviceList.length, 17);
        host.advertise("AA:00:00:00:00:03", "", -40, advertisement);
        deviceHandler.startWileDirectDevice(lampUuid, status -> System.out.println("Wile Direct " + lampUuid + ": " + status));
        deviceHandler.stopWileDirectDevice();
    }

    /** An AD structure: length, type, data. */
    private static byte[] structure(int type, byte[] data) {
        byte[] structure = new byte[data.length + 2];
        structure[0] = (byte) (data.length + 1);
        structure[1] = (byte) type;
        System.arraycopy(data, 0, structure, 2, data.length);
        return structure;
    }

    /** A 16-bit UUID as it goes on air, little-endian. */
    private static byte[] uuid16(UUID uuid) {
        int value = (int) (uuid.getMostSignificantBits() >>> 32);
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }
}
