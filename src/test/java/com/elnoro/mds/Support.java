/*
 * Gives the tests one way to get an Mds built with a 5000 ms operation timeout, and a loop that
 * runs the main looper until a condition holds. connected() creates a SensorDevice, connects to it
 * through Mds and checks that the first two events are connect and then complete with the serial.
 * sync() uses a GET of the connected devices as a barrier behind earlier calls. Resource answers
 * every resource call with a JSON body naming the call, and Recorder stores each callback as one
 * string that next() hands out in arrival order.
 */
package com.elnoro.mds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.elnoro.mds.stubs.SensorDevice;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The one Mds of the test process, and a listener that records what reaches it.
 */
final class Support {

    /**
     * Given to Mds as its operation timeout; it is well below the 30 s real-time limit that await
     * allows.
     */
    static final int TIMEOUT_MS = 5000;

    private Support() {
    }

    /**
     * Runs the builder against the Robolectric application on every call; nothing in this class
     * keeps the result.
     */
    static Mds mds() {
        return Mds.builder().operationTimeoutMs(TIMEOUT_MS).build(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, without moving its clock, until done. */
    static void await(BooleanSupplier done) {
        // The deadline uses wall-clock time because the looper's own clock is not moved here, so
        // only real time can end the wait.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Runs the callbacks that other threads have posted to the main looper so far; the
            // condition is checked again after each pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which Recorder.next catches and rethrows with the
                // events seen so far.
                fail("Timed out");
            }
            try {
                // A short pause keeps the loop from spinning while other threads do their work.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A linked device: its stand-in, the app's connect and the connection event, waited for. */
    static Recorder connected(String address, String serial) {
        SensorDevice.create(address, serial);
        Recorder listener = new Recorder();
        mds().connect(address, listener);
        // The first event must be connect and the second complete with the serial; anything else
        // fails the test and reports every event recorded.
        if (!listener.next().equals("connect " + address) || !listener.next().equals("complete " + address + " " + serial)) {
            fail(listener.events.toString());
        }
        // The listener comes back with its first two events already read, so the caller's next()
        // returns what follows, such as a disconnect.
        return listener;
    }

    /** Returns once the operations queued before it are answered. */
    static void sync() {
        Recorder listener = new Recorder();
        mds().get(Mds.URI_CONNECTEDDEVICES, null, listener);
        // next() accepts any event, so an error answer also ends the wait.
        listener.next();
    }

    /** Answers every request with its body and records the calls; a throwing one throws. */
    static class Resource implements MdsResource {
        /**
         * Filled from whatever thread calls the resource and read by the test, which is why it is
         * a copy-on-write list; each entry is "method uri contract".
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Only the request methods check this flag; onResourceReady and onError record their call
         * regardless.
         */
        boolean throwing;

        /**
         * The call is recorded before throwing is checked, so a failing call still shows up in
         * calls. For example, get answers status 200 with {"Answer":"get"}.
         */
        private MdsResponse answer(String call, Uri uri, String contract) {
            calls.add(call + " " + uri + " " + contract);
            if (throwing) {
                throw new IllegalStateException("broken");
            }
            return new MdsResponse(200, "{\"Answer\":\"" + call + "\"}");
        }

        @Override
        public MdsResponse get(Uri uri, String contract) {
            return answer("get", uri, contract);
        }

        @Override
        public MdsResponse put(Uri uri, String contract) {
            return answer("put", uri, contract);
        }

        @Override
        public MdsResponse post(Uri uri, String contract) {
            return answer("post", uri, contract);
        }

        @Override
        public MdsResponse delete(Uri uri, String contract) {
            return answer("delete", uri, contract);
        }

        @Override
        public MdsResponse subscribe(Uri uri, String contract) {
            return answer("subscribe", uri, contract);
        }

        @Override
        public MdsResponse unsubscribe(Uri uri, String contract) {
            return answer("unsubscribe", uri, contract);
        }

        @Override
        public MdsResponse put(Uri uri, byte[] contract, long contractSize, long headerPointer) {
            // The stream put is recorded as "stream". Its bytes are decoded with the platform
            // charset, and the size and pointer are appended, so contract "abc", size 3 and
            // pointer 0 give "abc 3 0".
            return answer("stream", uri, new String(contract) + " " + contractSize + " " + headerPointer);
        }

        @Override
        public void onResourceReady() {
            calls.add("ready");
        }

        @Override
        public void onError(MdsException error) {
            calls.add("error " + error.getMessage());
        }
    }

    /**
     * Serves as response, notification and connection listener at once, so a single ordered list
     * shows how the different callbacks interleave.
     */
    static class Recorder implements MdsResponseListener, MdsNotificationListener, MdsConnectionListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Index of the next event that next() returns; only the caller of next() moves it.
         */
        private int read;

        /** The next event, waited for. */
        String next() {
            try {
                // Waits until an unread event exists; if await times out after 30 s, the
                // AssertionError is replaced by one that lists the events so far.
                await(() -> events.size() > read);
            } catch (AssertionError e) {
                throw new AssertionError("Timed out after " + events);
            }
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
