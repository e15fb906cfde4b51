/*
 * Walks through the library from one main method: installs the phone host, stores two product
 * models, a group and three devices, and prints the devices the device handler returns for
 * location home. It then has the host advertise two BLE devices and announce one LAN device, runs
 * one discovery round that prints each report, and stops it. Last, it advertises the provisioned
 * lamp and starts and stops a Wile Direct connection to it. Every step runs on the shared
 * DeviceRepository store and on the host parts that IoTPlatform hands out.
 */
import static host.PhoneHost.provisionedAdvertisement;
import static host.PhoneHost.structure;
import static host.PhoneHost.uuid16;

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
        // Protocol 20 makes AB01 a Wile Direct product, so findWileDirectProduct answers for the
        // lamp stored below; 30 lies in the mesh range.
        DeviceRepository.database().save(new IoTProductModel("AB01", "Wile Lamp", 20));
        DeviceRepository.database().save(new IoTProductModel("3A01", "Mesh Switch", 30));
        DeviceRepository.database().save(new DeviceGroup("living-room"));
        // The lamp uuid is the same string the provisioned advertisement carries later; the third
        // device belongs to location cabin, unlike the other two.
        DeviceRepository.database().save(new LocalDevice(lampUuid, "Lamp", "home", "living-room", null, 1, 4, null, true, "AB01"));
        DeviceRepository.database().save(new LocalDevice("switch-1", "Switch", "home", null, null, 0, 7, new int[]{37}, true, "3A01"));
        DeviceRepository.database().save(new LocalDevice("sensor-9", "Cabin sensor", "cabin", null, null, 0, 3, null, false, "3A01"));

        // The constructor reads IoTPlatform's LAN handler only once, so LAN announcements reach
        // this manager only if a LAN handler was installed before this line.
        DeviceManager manager = new DeviceManager("home", key);
        DeviceHandlerImpl deviceHandler = new DeviceHandlerImpl(manager);
        for (IoTDevice device : deviceHandler.getAll()) {
            System.out.println("device in home: " + device.getUuid() + " " + device.getLabel() + " group " + device.getGroupId());
        }

        // Two unprovisioned BLE devices (product id in the name, and in manufacturer data) and a LAN device.
        host.advertise("AA:00:00:00:00:01", "lamp_AB01", -50, structure(0x03, uuid16(BleUuids.UNPROV_ACTIVE_SERVICE_UUID)));
        // The manufacturer structure holds a two-byte company id and then 3A 01, which
        // parseProductIdFromData turns into 3A01; the name switch has no '_' and is no stored
        // product id, so the data decides, while lamp_AB01 above yields AB01 from its name.
        host.advertise("AA:00:00:00:00:02", "switch", -60, structure(0xFF, (byte) 0x59, (byte) 0x00, (byte) 0x3A, (byte) 0x01));
        // LAN devices reach the manager through the callback its constructor registered, which
        // keys them by MAC in getDirectDevices.
        host.announceLan("BB:00:00:00:00:01", "AB01");
        DiscoveryHandlerImpl discoveryHandler = new DiscoveryHandlerImpl(manager);
        // Each report prints its MAC, product id, connection type and label, and the label stays
        // null unless updateLabel was called.
        discoveryHandler.discovery(info -> System.out.println("found " + info.getMac() + " " + info.getProductId() + " " + info.getTypeConnect() + " " + info.getLabel()));
        discoveryHandler.stopDiscovery();

        // The provisioned lamp advertises its uuid, shifted by byte 0 plus the key's checksum.
        host.advertise("AA:00:00:00:00:03", "", -40, provisionedAdvertisement(lampUuid, ByteUtil.getCheckSum(ByteUtil.hexToBytes(key))));
        // The uuid names a stored device whose product has protocol 20; status changes arrive
        // through the callback, and stopWileDirectDevice then ends the connection.
        deviceHandler.startWileDirectDevice(lampUuid, status -> System.out.println("Wile Direct " + lampUuid + ": " + status));
        deviceHandler.stopWileDirectDevice();
    }
}
