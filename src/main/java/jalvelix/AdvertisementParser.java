/*
 * Splits a raw BLE advertisement into AD structures and reads service UUID lists, the first
 * service data and a product id out of them. Every reader goes through structures, which copies
 * each structure as its type byte plus data and stops at a zero length or at a structure that runs
 * past the end. firstData then picks the first structure of a type and drops its two id bytes. A
 * product id is taken from the first source that gives one: a name that is itself a stored product
 * id, then the part of the name after its last '_', then the manufacturer data as uppercase hex,
 * so that method depends on DeviceRepository.
 */
package jalvelix;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import rogo.iot.module.utils.ByteUtil;

/**
 * Reads a raw BLE advertisement: AD structures of one length byte, one type byte and the data.
 */
public class AdvertisementParser {

    /**
     * AD type codes from the Bluetooth assigned numbers; only these six are read, and every other
     * type is skipped.
     */
    private static final int UUID16_INCOMPLETE = 0x02;
    private static final int UUID16_COMPLETE = 0x03;
    private static final int UUID128_INCOMPLETE = 0x06;
    private static final int UUID128_COMPLETE = 0x07;
    private static final int SERVICE_DATA_UUID16 = 0x16;
    private static final int MANUFACTURER_DATA = 0xFF;

    /**
     * The 16-bit and 128-bit service UUID lists; empty when there are none.
     */
    public static List<UUID> parseServiceUuids(byte[] advertisementData) {
        List<UUID> uuids = new ArrayList<>();
        for (byte[] structure : structures(advertisementData)) {
            // Index 0 is the type because structures drops the length byte, so the data starts at
            // index 1.
            int type = structure[0] & 0xFF;
            if (type == UUID16_INCOMPLETE || type == UUID16_COMPLETE) {
                // Each 16-bit UUID takes two bytes, low byte first, so getUShort gets them
                // swapped: 01 A0 becomes 0xA001, which is PROV_SERVICE_UUID. An odd trailing byte
                // is ignored because i + 1 must stay in range.
                for (int i = 1; i + 1 < structure.length; i += 2) {
                    uuids.add(BleUuids.fromShort(ByteUtil.getUShort(structure[i + 1], structure[i])));
                }
            } else if (type == UUID128_INCOMPLETE || type == UUID128_COMPLETE) {
                // Only whole 16-byte UUIDs are read; a shorter remainder is skipped.
                for (int i = 1; i + 16 <= structure.length; i += 16) {
                    // little-endian on air
                    byte[] uuid = new byte[16];
                    // Reversing the bytes gives big-endian order, so the first eight become the
                    // most significant long: on-air bytes FF EE down to 00 give
                    // 00112233-4455-6677-8899-aabbccddeeff.
                    for (int j = 0; j < 16; j++) {
                        uuid[j] = structure[i + 15 - j];
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(uuid);
                    uuids.add(new UUID(buffer.getLong(), buffer.getLong()));
                }
            }
        }
        // The list is empty for a null advertisement or one without UUID lists; UUIDs keep their
        // order of appearance, duplicates included.
        return uuids;
    }

    /**
     * The first service data's bytes after its 16-bit UUID; null when there is none.
     */
    public static byte[] parseServiceData(byte[] advertisementData) {
        // Only the first 0x16 structure counts, and its two UUID bytes are dropped without being
        // checked.
        return firstData(advertisementData, SERVICE_DATA_UUID16);
    }

    /**
     * The part of the name after its last '_'; null when there is none.
     */
    public static String parseProductIdFromName(String name) {
        // A null name gives -1, so the result is null.
        int index = name == null ? -1 : name.lastIndexOf('_');
        // A '_' at the very end would leave an empty id, so it gives null; for a_b_CD02 the last
        // '_' is at index 3 and the result is CD02.
        return index < 0 || index == name.length() - 1 ? null : name.substring(index + 1);
    }

    /**
     * The first manufacturer data's bytes after the company id, as uppercase hex; null when there
     * is none.
     */
    public static String parseProductIdFromData(byte[] advertisementData) {
        byte[] data = firstData(advertisementData, MANUFACTURER_DATA);
        // A structure holding only the company id gives "" rather than null, since bytesToHex of
        // an empty array is empty.
        return data == null ? null : ByteUtil.bytesToHex(data);
    }

    /**
     * The name when it is a product id, else the id in the name, else the one in the data.
     */
    public static String parseProductIdFromAdvertisement(String name, byte[] advertisementData) {
        // A whole stored name such as lamp_AB01 wins over its suffix; this is a lookup in the
        // shared product table.
        if (DeviceRepository.isProductId(name)) {
            return name;
        }
        String productId = parseProductIdFromName(name);
        // Null only when both the name and the manufacturer data give nothing.
        return productId != null ? productId : parseProductIdFromData(advertisementData);
    }

    /**
     * The data of the first structure of this type, after its 2-byte UUID or company id.
     */
    private static byte[] firstData(byte[] advertisementData, int type) {
        for (byte[] structure : structures(advertisementData)) {
            // The length check leaves room for the two id bytes; a shorter structure of the type
            // is skipped and the search goes on.
            if ((structure[0] & 0xFF) == type && structure.length >= 3) {
                return Arrays.copyOfRange(structure, 3, structure.length);
            }
        }
        return null;
    }

    /**
     * Each structure as its type byte followed by its data; a zero length or a structure cut short
     * ends the list.
     */
    private static List<byte[]> structures(byte[] advertisementData) {
        List<byte[]> structures = new ArrayList<>();
        int i = 0;
        // A null advertisement yields an empty list.
        while (advertisementData != null && i < advertisementData.length) {
            // The length byte counts the type byte and the data, so a structure takes 1 + length
            // bytes: 02 01 06 is a type 01 structure with data 06.
            int length = advertisementData[i] & 0xFF;
            // A zero length, or a length that runs past the array, stops parsing, so a cut
            // structure and everything after it are dropped: 09 03 03 A0 claims nine bytes but
            // only three follow.
            if (length == 0 || i + 1 + length > advertisementData.length) {
                break;
            }
            structures.add(Arrays.copyOfRange(advertisementData, i + 1, i + 1 + length));
            i += 1 + length;
        }
        return structures;
    }
}
