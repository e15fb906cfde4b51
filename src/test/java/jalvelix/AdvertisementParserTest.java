/*
 * Checks AdvertisementParser against advertisements built with the PhoneHost helpers: UUID lists
 * of both widths, the two-byte skip before service data and manufacturer data, and the order in
 * which a product id is chosen. It extends HostTest and stores product models with its save, so
 * parseProductIdFromAdvertisement sees them in the shared table.
 */
package jalvelix;

import static host.PhoneHost.advertisement;
import static host.PhoneHost.structure;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

public class AdvertisementParserTest extends HostTest {

    @Test
    public void serviceUuidsOf16And128BitListsUntilACutStructure() {
        UUID uuid128 = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        byte[] uuid128OnAir = new byte[16];
        for (int i = 0; i < 16; i++) {
            // On-air bytes run FF, EE and on down to 00, and reversed they read as uuid128.
            uuid128OnAir[i] = (byte) (0xFF - 0x11 * i);
        }
        // The last array is a cut structure: its length is 9 but only three bytes follow, so
        // parsing stops there and its 03 A0 is never read as 0xA003.
        byte[] data = advertisement(structure(0x01, (byte) 6),
                structure(0x02, (byte) 0x01, (byte) 0xA0, (byte) 0x02, (byte) 0xA0),
                structure(0x07, uuid128OnAir),
                new byte[]{9, 0x03, 0x03, (byte) 0xA0});
        // The flags structure is skipped, the 16-bit list gives A001 then A002, and the 128-bit
        // UUID comes last.
        assertEquals(Arrays.asList(BleUuids.PROV_SERVICE_UUID, BleUuids.UNPROV_ACTIVE_SERVICE_UUID, uuid128),
                AdvertisementParser.parseServiceUuids(data));
        assertTrue(AdvertisementParser.parseServiceUuids(null).isEmpty());
    }

    @Test
    public void serviceDataAndManufacturerDataSkipTheirTwoByteIds() {
        // There are two service data structures, and only the first one's data, 7 8 after id A001,
        // is returned.
        byte[] data = advertisement(structure(0x16, (byte) 0x01, (byte) 0xA0, (byte) 7, (byte) 8),
                structure(0xFF, (byte) 0x59, (byte) 0x00, (byte) 0xab, (byte) 0x0c),
                structure(0x16, (byte) 0x02, (byte) 0xA0, (byte) 9));
        assertArrayEquals(new byte[]{7, 8}, AdvertisementParser.parseServiceData(data));
        // Lowercase input bytes ab 0c come back as uppercase hex once the two id bytes are
        // dropped.
        assertEquals("AB0C", AdvertisementParser.parseProductIdFromData(data));
        // A flags-only advertisement has neither kind of data, so both readers give null.
        assertNull(AdvertisementParser.parseServiceData(structure(0x01, (byte) 6)));
        assertNull(AdvertisementParser.parseProductIdFromData(structure(0x01, (byte) 6)));
    }

    @Test
    public void productIdFromTheNameThenItsLastPartThenTheData() {
        // Storing lamp_AB01 as a product id makes the whole name win before its suffix is tried.
        save(new IoTProductModel("lamp_AB01", "Lamp", 20));
        byte[] data = structure(0xFF, (byte) 0x59, (byte) 0x00, (byte) 0x3A);
        assertEquals("lamp_AB01", AdvertisementParser.parseProductIdFromAdvertisement("lamp_AB01", data));
        // This name is not stored, so the part after its last '_' is taken.
        assertEquals("CD02", AdvertisementParser.parseProductIdFromAdvertisement("a_b_CD02", data));
        // The name has no '_', so the single byte 3A after the company id comes from the data.
        assertEquals("3A", AdvertisementParser.parseProductIdFromAdvertisement("switch", data));
        // A null name gives no id by itself, so the data decides.
        assertEquals("3A", AdvertisementParser.parseProductIdFromAdvertisement(null, data));
        // A trailing '_' gives null rather than an empty id.
        assertNull(AdvertisementParser.parseProductIdFromName("lamp_"));
    }
}
