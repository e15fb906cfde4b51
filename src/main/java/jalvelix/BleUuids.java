/*
 * Builds full 128-bit UUIDs from 16-bit values on the Bluetooth base UUID for the Wile Direct
 * services, characteristics and descriptor. The parser maps advertised 16-bit ids through the same
 * fromShort, so they compare equal to these constants.
 */
package jalvelix;

import java.util.UUID;

/**
 * The Wile Direct BLE services, characteristics and descriptor: 16-bit UUIDs on the Bluetooth base
 * UUID.
 */
public class BleUuids {

    /** Advertised by a provisioned device; its service data carries the device uuid. */
    public static final UUID PROV_SERVICE_UUID = fromShort(0xA001);
    /** Advertised by an unprovisioned device that waits to be found. */
    public static final UUID UNPROV_ACTIVE_SERVICE_UUID = fromShort(0xA002);
    /** The app's GATT service for passive discovery. */
    public static final UUID PROV_SERVER_SERVICE_UUID = fromShort(0xA003);
    public static final UUID CHAR_WRITE_UUID = fromShort(0xA011);
    public static final UUID CHAR_NOTIFY_UUID = fromShort(0xA012);
    /** Client characteristic configuration of the notify characteristic. */
    public static final UUID DESC_UUID = fromShort(0x2902);

    public static UUID fromShort(int uuid16) {
        // The value is placed in bits 32 to 47 of the high half: 0xA001 gives
        // 0000a001-0000-1000-8000-00805f9b34fb. Because the shift is done on a long, a value of up
        // to 32 bits fills the whole first group.
        return new UUID(((long) uuid16 << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
