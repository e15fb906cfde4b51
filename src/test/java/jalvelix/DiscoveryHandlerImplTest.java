/*
 * Drives DiscoveryHandlerImpl through the host: advertisements, LAN announcements and writes by a
 * central go in, and found() records each IoTDirectDeviceInfo reported, keyed by MAC. Active
 * discovery takes the product id from the advertised name or the manufacturer data, and reports
 * only products found among the saved models. LAN reports give way to a BLE record for the same
 * MAC, stopDiscovery ends both kinds of report, and passive discovery reports a product id written
 * to the GATT server once notifications are on.
 */
package jalvelix;

import static host.PhoneHost.advertisement;
import static host.PhoneHost.structure;
import static host.PhoneHost.uuid16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

public class DiscoveryHandlerImplTest extends HostTest {

    /** MAC to "type productId label" of each report, the latest kept. */
    private final Map<String, String> found = new LinkedHashMap<>();
    /**
     * Counts every report, repeats included, since found keeps only the latest one per MAC.
     */
    private int reports;
    private DeviceManager manager;

    @Before
    public void fillStore() {
        save(new IoTProductModel("AB01", "Wile Lamp", 20));
        save(new IoTProductModel("3A01", "Mesh Switch", 31));
        manager = new DeviceManager("home", "A1B2C3D4");
    }

    private void found(IoTDirectDeviceInfo info) {
        reports++;
        found.put(info.getMac(), info.getTypeConnect() + " " + info.getProductId() + " " + info.getLabel());
    }

    private static byte[] unprovActive() {
        return structure(0x03, uuid16(BleUuids.UNPROV_ACTIVE_SERVICE_UUID));
    }

    @Test
    public void activeDiscoveryReportsWileDirectAndMeshDevices() {
        // A manufacturer-specific structure (type 0xFF) whose last two bytes spell the product id
        // 3A01, as the report for A4 shows.
        byte[] meshData = structure(0xFF, (byte) 0x59, (byte) 0x00, (byte) 0x3A, (byte) 0x01);
        host.advertise("A1", "AB01", -50, unprovActive());
        host.advertise("A2", "lamp_AB01", -50, unprovActive());
        host.advertise("A3", "lamp", -50, advertisement(unprovActive(), structure(0xFF, (byte) 0x59, (byte) 0x00, (byte) 0xAB, (byte) 0x01)));
        host.advertise("A4", "switch", -60, meshData);
        host.advertise("A5", "lamp_FFFF", -50, unprovActive());                   // unknown product
        host.advertise("A6", "switch", -50, advertisement(unprovActive(), meshData)); // not protocol 20
        // discovery starts after every advertisement is recorded, so all of them arrive when its
        // scan begins.
        new DiscoveryHandlerImpl(manager).discovery(this::found);

        // A1 is matched by its whole name and A2 by the part after the underscore; A3's name alone
        // names no product, so its id comes from the manufacturer data.
        assertEquals("WILEDIRECTBLE_ACTIVE AB01 Wile Lamp", found.get("A1"));
        assertEquals("WILEDIRECTBLE_ACTIVE AB01 Wile Lamp", found.get("A2"));
        assertEquals("WILEDIRECTBLE_ACTIVE AB01 Wile Lamp", found.get("A3"));
        assertEquals("MESH 3A01 Mesh Switch", found.get("A4"));
        assertEquals(4, found.size());
    }

    @Test
    public void lanDevicesAreReportedUntilABleRecordReplacesThemAndStopEndsReports() {
        // Announced before the handler exists, yet reported below, so LAN devices the host already
        // announced are reported when discovery starts.
        host.announceLan("L1", "AB01");
        DiscoveryHandlerImpl handler = new DiscoveryHandlerImpl(manager);
        handler.discovery(this::found);
        host.announceLan("L2", "AB01");
        assertEquals("WILEDIRECTLAN AB01 null", found.get("L1"));
        assertEquals("WILEDIRECTLAN AB01 null", found.get("L2"));

        host.advertise("L1", "AB01", -50, unprovActive());
        // Once L1 has a BLE record, a later LAN announcement of it no longer replaces that record.
        host.announceLan("L1", "AB01");
        assertEquals("WILEDIRECTBLE_ACTIVE AB01 Wile Lamp", found.get("L1"));

        handler.stopDiscovery();
        // Every report after this point would raise the count, BLE or LAN.
        int before = reports;
        host.advertise("A1", "AB01", -50, unprovActive());
        host.announceLan("L3", "AB01");
        assertEquals(before, reports);
    }

    @Test
    public void passiveDiscoveryReportsTheProductIdThatACentralWrites() {
        DiscoveryHandlerImpl handler = new DiscoveryHandlerImpl(manager);
        handler.discoveryBleWileDirectPassive(this::found);
        assertTrue(host.connectCentral("C1"));
        // A central's connection stops the server's advertising.
        assertFalse(host.isAdvertising());
        // Written before notifications are enabled: acknowledged, but never reported.
        assertTrue(host.write(BleUuids.CHAR_WRITE_UUID, new byte[]{0, (byte) 0xAB, 0x01}));   // before notifications
        host.enableNotification("C1", BleUuids.CHAR_NOTIFY_UUID);
        assertTrue(host.write(BleUuids.CHAR_WRITE_UUID, new byte[]{0, (byte) 0xFF, 0x01}));   // unknown product
        assertTrue(found.isEmpty());
        host.write(BleUuids.CHAR_WRITE_UUID, new byte[]{0, (byte) 0xAB, 0x01});
        // The first two bytes after the leading byte give the product id AB01; the label stays
        // null here.
        assertEquals("WILEDIRECTBLE_PASSIVE AB01 null", found.get("C1"));
        host.disconnectCentral("C1");
        // Disconnecting the central starts the advertising again.
        assertTrue(host.isAdvertising());

        handler.stopDiscoveryBleWileDirectPassive();
        assertFalse(host.isAdvertising());
        assertFalse(host.connectCentral("C2"));
        // A single report: the early write and the unknown product gave none.
        assertEquals(1, reports);
    }
}
