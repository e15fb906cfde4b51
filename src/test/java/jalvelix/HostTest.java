package jalvelix;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;

import host.PhoneHost;
import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Installs a fresh stand-in host for each test, and empties the store of what the test saved.
 */
public abstract class HostTest {

    protected PhoneHost host;
    private final List<Object> saved = new ArrayList<>();

    @Before
    public void installHost() {
        host = PhoneHost.install();
    }

    @After
    public void emptyStore() {
        for (Object item : saved) {
            DeviceRepository.database().delete(item);
        }
    }

    protected <T> T save(T item) {
        DeviceRepository.database().save(item);
        saved.add(item);
        return item;
    }

    /** AD structures one after another. */
    static byte[] advertisement(byte[]... structures) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] structure : structures) {
            bytes.write(structure, 0, structure.length);
        }
        return bytes.toByteArray();
    }

    static byte[] structure(int type, byte... data) {
        return advertisement(new byte[]{(byte) (data.length + 1), (byte) type}, data);
    }

    /** A 16-bit UUID on air, little-endian. */
    static byte[] uuid16(UUID uuid) {
        int value = (int) (uuid.getMostSignificantBits() >>> 32);
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    static class Result<T> implements RequestCallback<T> {
        T item;
        boolean success;
        int errorCode;

        @Override
        public void onSuccess(T item) {
            this.item = item;
            success = true;
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
        }
    }
}
