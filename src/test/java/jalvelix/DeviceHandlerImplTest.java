/*
 * Checks DeviceHandlerImpl against a store filled before each test with two product models, a
 * group and four devices, three of them in the manager's location "home". The listing, label,
 * delete, element and group calls answer through Result, and each call has finished by the next
 * line, so its item or errorCode can be checked at once. The Wile Direct tests save a lamp, play
 * provisioned advertisements through the host and read the connection statuses gathered in
 * statuses. A match needs the device's uuid, the checksum of the manager's key and a product of
 * protocol 20.
 */
package jalvelix;

import static host.PhoneHost.provisionedAdvertisement;
import static host.PhoneHost.structure;
import static host.PhoneHost.uuid16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

public class DeviceHandlerImplTest extends HostTest {

    private static final String KEY = "A1B2C3D4";
    /** 0xA1 + 0xB2 + 0xC3 + 0xD4, kept to a byte */
    private static final int KEY_CHECKSUM = 0xEA;
    /**
     * 24 hex digits, the 12 bytes that provisionedAdvertisement copies into the service data.
     */
    private static final String LAMP = "0123456789abcdef01234567";

    private DeviceHandlerImpl handler;
    /**
     * Shared by every startWileDirectDevice call in a test, so the statuses of several starts land
     * in one list in the order they were reported.
     */
    private final List<IoTWileDirectDeviceStatus> statuses = new ArrayList<>();

    @Before
    public void fillStore() {
        save(new IoTProductModel("AB01", "Wile Lamp", 20));
        save(new IoTProductModel("3A01", "Mesh Switch", 31));
        save(new DeviceGroup("g1"));
        // Arguments as these tests use them: uuid, label, location, group id, parent uuid (d3
        // names d1 and is its sub-device), an int varied only for the lamp below, type, feature
        // list, a flag that getByControlable filters on, and product id.
        save(new LocalDevice("d1", "One", "home", "g1", null, 0, 4, null, true, "AB01"));
        save(new LocalDevice("d2", "Two", "home", null, null, 0, 7, new int[]{37}, false, "3A01"));
        save(new LocalDevice("d3", "Three", "home", null, "d1", 0, 9, new int[]{1, 2}, true, "3A01"));
        // d4 is the only device outside "home", which separates the location-bound queries from
        // the unbound ones.
        save(new LocalDevice("d4", "Four", "cabin", null, null, 0, 3, null, true, "3A01"));
        // The location picks which devices getAll sees; the key's bytes add up to KEY_CHECKSUM,
        // the value the matching advertisements must carry.
        handler = new DeviceHandlerImpl(new DeviceManager("home", KEY));
    }

    /**
     * A TreeSet makes the comparison ignore order and duplicates in what the handler returns.
     */
    private static TreeSet<String> uuids(Collection<IoTDevice> devices) {
        TreeSet<String> uuids = new TreeSet<>();
        for (IoTDevice device : devices) {
            uuids.add(device.getUuid());
        }
        return uuids;
    }

    private static TreeSet<String> set(String... uuids) {
        return new TreeSet<>(Arrays.asList(uuids));
    }

    @Test
    public void getAllKeepsTheLocationAndGetUserDevicesDoesNot() {
        assertEquals(set("d1", "d2", "d3"), uuids(handler.getAll()));
        assertEquals(set("d1", "d2", "d3", "d4"), uuids(handler.getUserDevices()));
        // findDevice still reaches d4, so lookup by uuid is not limited to the location.
        assertEquals("Four", handler.findDevice("d4").getLabel());
    }

    @Test
    public void getByGroupAndGetSubDevices() {
        assertEquals(set("d1"), uuids(handler.getByGroup("g1")));
        assertEquals(set("d3"), uuids(handler.getSubDevices("d1")));
    }

    @Test
    public void getByControlableAndBySupportAutomationSearchTheLocation() {
        assertEquals(set("d1", "d3"), uuids(handler.getByControlable()));
        // d1 by its type, d2 by feature 37; d3's features are not listed, d4 is elsewhere
        assertEquals(set("d1", "d2"), uuids(handler.getBySupportAutomation()));
    }

    @Test
    public void updateDeviceLabelChangesLabelAndElements() {
        HashMap<Integer, String> elements = new HashMap<>();
        elements.put(2, "Left");
        Result<IoTDevice> result = new Result<>();
        handler.updateDeviceLabel("d1", "Lamp", elements, result);
        assertEquals("Lamp", result.item.getLabel());
        // The new element label shows up through findDevice, so the change is kept on the stored
        // device and not only on the returned one.
        assertEquals("Left", handler.findDevice("d1").getElementLabels().get(2));

        Result<IoTDevice> unknown = new Result<>();
        handler.updateDeviceLabel("nope", "Lamp", elements, unknown);
        // An unknown uuid fails with -1 and leaves item null.
        assertEquals(-1, unknown.errorCode);
    }

    @Test
    public void deleteAndForceDeleteRemoveTheDevice() {
        Result<Boolean> deleted = new Result<>();
        handler.delete("d1", deleted);
        assertEquals(Boolean.TRUE, deleted.item);
        Result<IoTDevice> forced = new Result<>();
        handler.forceDelete("d2", forced);
        assertTrue(forced.success);
        // forceDelete reports success with no device, unlike delete, which reports TRUE.
        assertNull(forced.item);
        // Only d3 is left because d4 was never in "home".
        assertEquals(set("d3"), uuids(handler.getAll()));

        Result<Boolean> again = new Result<>();
        handler.delete("d1", again);
        assertEquals(-1, again.errorCode);
    }

    @Test
    public void deleteElementDeviceRemovesOnlyAnExistingElement() {
        // getElementLabels hands out the device's own map, so these puts set up the two elements
        // directly.
        handler.findDevice("d1").getElementLabels().put(1, "Top");
        handler.findDevice("d1").getElementLabels().put(2, "Bottom");
        Result<IoTDevice> result = new Result<>();
        handler.deleteElementDevice("d1", 1, result);
        assertEquals(Collections.singleton(2), result.item.getElementLabels().keySet());
        Result<IoTDevice> missing = new Result<>();
        // The element is already gone, so a second delete of it fails instead of succeeding twice.
        handler.deleteElementDevice("d1", 1, missing);
        assertEquals(-1, missing.errorCode);
        Result<IoTDevice> unknown = new Result<>();
        handler.deleteElementDevice("nope", 1, unknown);
        assertEquals(-1, unknown.errorCode);
    }

    @Test
    public void setDeviceGroupThroughServiceOrManager() {
        save(new DeviceGroup("g2"));
        Result<IoTDevice> byService = new Result<>();
        handler.setDeviceGroup("d1", "g2", byService);   // type 4
        Result<IoTDevice> byManager = new Result<>();
        handler.setDeviceGroup("d2", "g2", byManager);   // type 7
        // Whichever path the type chooses, the caller sees the same result and getByGroup finds
        // both devices.
        assertEquals("g2", byService.item.getGroupId());
        assertEquals("g2", byManager.item.getGroupId());
        assertEquals(set("d1", "d2"), uuids(handler.getByGroup("g2")));

        Result<IoTDevice> noGroup = new Result<>();
        handler.setDeviceGroup("d3", "nope", noGroup);
        assertEquals(-1, noGroup.errorCode);
        // A failed change to a group that does not exist leaves the device's group as it was, here
        // null.
        assertNull(handler.findDevice("d3").getGroupId());
    }

    @Test
    public void startWileDirectDeviceConnectsToTheMatchingAdvertisement() {
        // Product AB01 is the protocol-20 model; the lamp is saved with the sixth argument 1.
        save(new LocalDevice(LAMP, "Lamp", "home", null, null, 1, 4, null, true, "AB01"));
        // The advertisement is in place before the scan starts, so it is delivered when the scan
        // begins.
        host.advertise("AA:01", "", -40, provisionedAdvertisement(LAMP, KEY_CHECKSUM));
        handler.startWileDirectDevice(LAMP, statuses::add);
        // CONNECTING comes only once a matching advertisement is seen, and CONNECTED follows
        // because the host connects to any address that is advertising.
        assertEquals(Arrays.asList(IoTWileDirectDeviceStatus.CONNECTING, IoTWileDirectDeviceStatus.CONNECTED), statuses);

        // the scan stopped once the device was found
        host.advertise("AA:01", "", -40, provisionedAdvertisement(LAMP, KEY_CHECKSUM));
        assertEquals(2, statuses.size());
        handler.stopWileDirectDevice();
        // Stopping disconnects the connection, which reports a third status.
        assertEquals(IoTWileDirectDeviceStatus.DISCONNECTED, statuses.get(2));
    }

    @Test
    public void subDeviceMatchesItsRootsAdvertisement() {
        save(new LocalDevice(LAMP, "Lamp", "home", null, null, 1, 4, null, true, "AB01"));
        // The sub-device names LAMP as its parent and uses the same product.
        save(new LocalDevice("lamp-left", "Left", "home", null, LAMP, 2, 4, null, true, "AB01"));
        handler.startWileDirectDevice("lamp-left", statuses::add);
        // Advertised after the start, so it reaches the running scan, and it carries the root's
        // uuid, not the sub-device's.
        host.advertise("AA:01", "", -40, provisionedAdvertisement(LAMP, KEY_CHECKSUM));
        assertSame(IoTWileDirectDeviceStatus.CONNECTED, statuses.get(1));
    }

    @Test
    public void wrongUuidKeyOrProductOrAStoppedScanConnectsNothing() {
        // 24 hex digits like LAMP, but of product 3A01, whose model has protocol 31.
        String mesh = "00000000000000000000000a";
        save(new LocalDevice(LAMP, "Lamp", "home", null, null, 1, 4, null, true, "AB01"));
        save(new LocalDevice(mesh, "Mesh", "home", null, null, 1, 4, null, true, "3A01"));
        handler.startWileDirectDevice(LAMP, statuses::add);
        host.advertise("AA:01", "", -40, structure(0x03, uuid16(BleUuids.PROV_SERVICE_UUID)));   // no service data
        // Right key checksum, but a uuid that matches no saved device.
        host.advertise("AA:02", "", -40, provisionedAdvertisement("ffffffffffffffffffffffff", KEY_CHECKSUM));
        // Right uuid, but a checksum other than KEY_CHECKSUM.
        host.advertise("AA:03", "", -40, provisionedAdvertisement(LAMP, 0x66));
        // A second start while the first is still scanning.
        handler.startWileDirectDevice(mesh, statuses::add);
        host.advertise("AA:04", "", -40, provisionedAdvertisement(mesh, KEY_CHECKSUM));   // not a protocol-20 product
        handler.stopWileDirectDevice();
        handler.startWileDirectDevice(LAMP, statuses::add);
        // Started and stopped with no advertisement between them, so the one after the stop is
        // never delivered.
        handler.stopWileDirectDevice();
        host.advertise("AA:05", "", -40, provisionedAdvertisement(LAMP, KEY_CHECKSUM));
        // Not even CONNECTING appears, since no advertisement in this test passed every check.
        assertTrue(statuses.isEmpty());
    }
}
