package com.elnoro.mds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The one Mds of the test process, and a listener that records what reaches it.
 */
final class Support {

    static final int TIMEOUT_MS = 5000;

    private Support() {
    }

    static Mds mds() {
        return Mds.builder().operationTimeoutMs(TIMEOUT_MS).build(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, without moving its clock, until done. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static class Recorder implements MdsResponseListener, MdsNotificationListener, MdsConnectionListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        private int read;

        /** The next event, waited for. */
        String next() {
            await(() -> events.size() > read);
            return events.get(read++);
        }

        @Override
        public void onSuccess(String data) {
            events.add("success " + data);
        }

        @Override
        public void onNotification(String data) {
            events.add("notification " + data);
        }

        @Override
        public void onError(MdsException error) {
            events.add("error " + error.getMessage());
        }

        @Override
        public void onConnect(String bleMacAddress) {
            events.add("connect " + bleMacAddress);
        }

        @Override
        public void onDisconnect(String bleMacAddress) {
            events.add("disconnect " + bleMacAddress);
        }

        @Override
        public void onConnectionComplete(String bleMacAddress, String serial) {
            events.add("complete " + bleMacAddress + " " + serial);
        }
    }
}
