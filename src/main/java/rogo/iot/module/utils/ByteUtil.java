/*
 * Byte helpers for hex text, a one-byte checksum, unsigned 16-bit values and big-endian longs.
 */
package rogo.iot.module.utils;

import java.nio.ByteBuffer;

public class ByteUtil {

    public static byte[] hexToBytes(String hex) {
        // Reads two hex digits per byte, in either case; an odd final digit is dropped and a
        // non-hex pair throws NumberFormatException, so 0a1 gives the single byte 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Uppercase hex; null gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02X", b));
            }
        }
        return hex.toString();
    }

    /**
     * The sum of the bytes, kept to one byte.
     */
    public static byte getCheckSum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            // Bytes add as signed values and the cast keeps the low eight bits: 0x80 plus 0x80
            // sums to -256, which becomes 0.
            sum += b;
        }
        return (byte) sum;
    }

    public static int getUShort(byte high, byte low) {
        // The masks stop sign extension, so high 0xA0 and low 0x01 give 0xA001, not a negative
        // value.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * 8 bytes, big-endian.
     */
    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
