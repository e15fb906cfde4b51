/*
 * Shared base for the handler tests: before each test a new PhoneHost is installed into
 * IoTPlatform, and after it every item the test stored through save is deleted again from the
 * DeviceRepository database.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Records how a request ended: onSuccess sets item and success, onFailure only errorCode, so a
     * failure leaves item null and success false, and errorCode stays 0 until a failure comes.
     */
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
