/*
 * Drives the public Mds calls end to end under Robolectric: building, connecting and
 * disconnecting, REST calls to a linked device, subscriptions, resources the app registers,
 * notifications it sends, and timeouts. Answers are read from Recorder listeners or from a
 * Resource's log of calls, with helpers from Support such as mds, connected, await and sync. Every
 * test works on the same instance, so each one uses its own addresses, serials and resource paths.
 */
package com.elnoro.mds;

import static com.elnoro.mds.Support.await;
import static com.elnoro.mds.Support.connected;
import static com.elnoro.mds.Support.mds;
import static com.elnoro.mds.Support.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.elnoro.mds.Support.Recorder;
import com.elnoro.mds.Support.Resource;
import com.elnoro.mds.stubs.SensorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The library's jobs, called as an app calls them, against the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MdsTest {

    /**
     * The error text expected for a path that nothing serves.
     */
    private static final String NOT_FOUND = "error Failed status: 404, reason: Not Found";

    @Test
    public void buildStartsOneInstanceForTheProcess() {
        Mds mds = mds();
        // A second build, even with different options, gives back the same object.
        assertSame(mds, Mds.builder().validateJson(false).build(RuntimeEnvironment.getApplication()));
        Recorder listener = new Recorder();
        mds.get(Mds.URI_CONNECTEDDEVICES, null, listener);
        // Only the start of the answer is checked, a JSON array, because other tests may have left
        // devices in it.
        assertTrue(listener.next().startsWith("success ["));
    }

    @Test
    public void connectReportsTheLinkThenTheSerial() {
        SensorDevice.create("AA:BB:CC:00:02:01", "SN-21");
        Recorder listener = new Recorder();
        mds().connect("AA:BB:CC:00:02:01", listener);
        // Two events, in this order: the link, then completion carrying the serial.
        assertEquals("connect AA:BB:CC:00:02:01", listener.next());
        assertEquals("complete AA:BB:CC:00:02:01 SN-21", listener.next());
        mds().disconnect("AA:BB:CC:00:02:01");
    }

    @Test
    public void eachConnectHearsItsOwnAddressOnly() {
        SensorDevice.create("AA:BB:CC:00:02:03", "SN-23");
        SensorDevice.create("AA:BB:CC:00:02:04", "SN-24");
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        mds().connect("AA:BB:CC:00:02:03", first);
        mds().connect("AA:BB:CC:00:02:04", second);
        // Both connects run at the same time; afterwards each listener must hold only the events
        // for its own address.
        await(() -> first.events.size() >= 2 && second.events.size() >= 2);
        mds().disconnect("AA:BB:CC:00:02:03");
        mds().disconnect("AA:BB:CC:00:02:04");
        sync();
        assertEquals("[connect AA:BB:CC:00:02:03, complete AA:BB:CC:00:02:03 SN-23, disconnect AA:BB:CC:00:02:03]",
                first.events.toString());
        assertEquals("[connect AA:BB:CC:00:02:04, complete AA:BB:CC:00:02:04 SN-24, disconnect AA:BB:CC:00:02:04]",
                second.events.toString());
    }

    @Test
    public void aRefusedConnectReachesOnError() {
        SensorDevice.refusing("AA:BB:CC:00:02:02");
        Recorder listener = new Recorder();
        mds().connect("AA:BB:CC:00:02:02", listener);
        // A refused connect ends in the error callback.
        assertTrue(listener.next().startsWith("error "));
    }

    @Test
    public void disconnectReportsTheEndOfTheLink() {
        Recorder listener = connected("AA:BB:CC:00:03:01", "SN-31");
        mds().disconnect("AA:BB:CC:00:03:01");
        assertEquals("disconnect AA:BB:CC:00:03:01", listener.next());
        Recorder response = new Recorder();
        // After the disconnect, the device's paths answer 404.
        mds().get("SN-31/Info/Serial", null, response);
        assertEquals(NOT_FOUND, response.next());
    }

    @Test
    public void restCallsReachTheDevice() {
        connected("AA:BB:CC:00:04:01", "SN-41");
        Recorder response = new Recorder();
        mds().put("SN-41/Config", "{\"Rate\":13}", response);
        mds().get("SN-41/Config", null, response);
        mds().post("SN-41/Log", "[1,2]", response);
        mds().delete("SN-41/Config", null, response);
        mds().get("SN-41/Config", null, response);
        // The expected answers come back in the order the calls were made. PUT and POST answer
        // with empty text, DELETE answers with the value it removed, and the GET after it finds
        // nothing.
        assertEquals("success ", response.next());
        assertEquals("success {\"Rate\":13}", response.next());
        assertEquals("success ", response.next());
        assertEquals("success {\"Rate\":13}", response.next());
        assertEquals(NOT_FOUND, response.next());
        // Content that is not JSON is refused by the call itself with MdsException, not through
        // the listener.
        assertThrows(MdsException.class, () -> mds().put("SN-41/Config", "Rate=13", response));
        mds().disconnect("AA:BB:CC:00:04:01");
    }

    @Test
    public void subscriptionNotifiesUntilUnsubscribed() {
        Recorder events = new Recorder();
        MdsSubscription subscription = mds().subscribe(Mds.URI_EVENTLISTENER,
                "{\"Uri\":\"" + Mds.URI_CONNECTEDDEVICES + "\"}", events);
        // sync makes the subscription take effect before the connect below, so the connect event
        // is not missed.
        sync();
        connected("AA:BB:CC:00:05:01", "SN-51");
        String event = events.next();
        // A new link arrives as a POST notification that carries the device's serial.
        assertTrue(event, event.contains("\"Method\":\"POST\"") && event.contains("\"Serial\":\"SN-51\""));
        subscription.unsubscribe();
        mds().disconnect("AA:BB:CC:00:05:01");
        sync();
        // Only the connect event arrived; the disconnect after unsubscribe produced none.
        assertEquals(1, events.events.size());
    }

    @Test
    public void registeredResourcesServeRequests() {
        Resource plain = new Resource();
        Resource wb = new Resource();
        Resource bytes = new Resource() {
            @Override
            public MdsResponse get(Uri uri, String contract) {
                return new MdsResponse(200, "abc".getBytes());
            }
        };
        Resource refused = new Resource();
        mds().registerResource("Test/Plain", plain);
        mds().registerResource("Test/Wb.wbr", wb);
        mds().registerResource("Test/Bytes", bytes);
        // The quotes make the registration's contract text that is not JSON.
        mds().registerResource("Test/\"Quoted\"", refused);
        // The refused registration never becomes ready, so the wait is only for any call at all to
        // reach it.
        await(() -> plain.calls.contains("ready") && wb.calls.contains("ready")
                && bytes.calls.contains("ready") && !refused.calls.isEmpty());
        Recorder response = new Recorder();
        mds().get("Test/Plain", "{\"Q\":1}", response);
        mds().put("Test/Wb", "{\"Q\":2}", response);
        mds().get("Test/Bytes", null, response);
        assertEquals("success {\"Answer\":\"get\"}", response.next());
        assertEquals("success {\"Answer\":\"put\"}", response.next());
        // Byte bodies come back base64-encoded under ByteStream.
        assertEquals("success {\"ByteStream\":\"YWJj\"}", response.next());
        // Index 0 of every log is ready. The plain resource sees the full URI with the selrozo
        // scheme, while the .wbr resource is reached without its suffix and sees the bare path.
        assertEquals("get selrozo://Test/Plain {\"Q\":1}", plain.calls.get(1));
        assertEquals("put Test/Wb {\"Q\":2}", wb.calls.get(1));
        // The refused registration reaches only the resource's error callback, with status 400.
        assertEquals("[error Failed status: 400, reason: Bad Request]", refused.calls.toString());
    }

    @Test
    public void wbResourceServesSubscriptionsAndStreamedPuts() {
        Resource wb = new Resource();
        mds().registerResource("Test/Stream.wbr", wb);
        await(() -> wb.calls.contains("ready"));
        // Subscribing and unsubscribing reach the .wbr resource's own handlers, each with an empty
        // contract.
        MdsSubscription subscription = mds().subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\":\"Test/Stream\"}", new Recorder());
        sync();
        subscription.unsubscribe();
        String chunk = Base64.encodeToString("abc".getBytes(), Base64.NO_WRAP);
        Recorder response = new Recorder();
        // The streamed PUT carries a base64 chunk with Transmitted 5 and Length 9. The resource is
        // expected to get the decoded bytes abc, then 2, which is 5 less the 3 bytes of this
        // chunk, then 9.
        mds().put("Test/Stream", "{\"Stream\":\"" + chunk + "\",\"Transmitted\":5,\"Length\":9}", response);
        assertEquals("success {\"Answer\":\"stream\"}", response.next());
        assertEquals("subscribe Test/Stream {}", wb.calls.get(1));
        assertEquals("unsubscribe Test/Stream {}", wb.calls.get(2));
        assertEquals("stream Test/Stream abc 2 9", wb.calls.get(3));
    }

    @Test
    public void aResourceThatThrowsIsToldAndUnregistered() {
        Resource plain = new Resource();
        Resource wb = new Resource();
        mds().registerResource("Test/Broken", plain);
        mds().registerResource("Test/BrokenWb.wbr", wb);
        await(() -> plain.calls.contains("ready") && wb.calls.contains("ready"));
        // With throwing set, the GET below is expected to fail with status 500.
        plain.throwing = true;
        Recorder response = new Recorder();
        mds().get("Test/Broken", null, response);
        assertTrue(response.next().startsWith("error Failed status: 500"));
        // An array is JSON, but not the object that a .wbr request's Content must be.
        mds().get("Test/BrokenWb", "[1]", response);
        assertTrue(response.next().startsWith("error Failed status: 500"));
        mds().get("Test/Broken", null, response);
        mds().get("Test/BrokenWb", null, response);
        assertEquals(NOT_FOUND, response.next());
        assertEquals(NOT_FOUND, response.next());
        // Index 2 comes after ready and the failed get.
        assertEquals("error Unhandled exception", plain.calls.get(2));
        assertTrue(wb.calls.get(1).startsWith("error "));
    }

    @Test
    public void unregisteredResourceIsNoLongerServed() {
        Resource plain = new Resource();
        mds().registerResource("Test/Gone", plain);
        await(() -> plain.calls.contains("ready"));
        mds().unregisterResource("Test/Gone");
        Recorder response = new Recorder();
        mds().get("Test/Gone", null, response);
        assertEquals(NOT_FOUND, response.next());
        assertEquals(1, plain.calls.size());
    }

    @Test
    public void sendNotificationReachesTheSubscribers() {
        Recorder events = new Recorder();
        mds().subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\":\"Test/Notified\"}", events);
        Recorder response = new Recorder();
        mds().sendNotification("Test/Notified", "{\"Value\":8}", response);
        assertEquals("success ", response.next());
        String event = events.next();
        assertTrue(event, event.contains("\"Body\":{\"Value\":8}"));
    }

    @Test
    public void anUnansweredCallTimesOut() throws InterruptedException {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The handler blocks on a latch, so the GET stays unanswered until the looper is advanced
        // past the queue timeout.
        Resource slow = new Resource() {
            @Override
            public MdsResponse get(Uri uri, String contract) {
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.get(uri, contract);
            }
        };
        mds().registerResource("Test/Slow", slow);
        await(() -> slow.calls.contains("ready"));
        Recorder response = new Recorder();
        try {
            mds().get("Test/Slow", null, response);
            // Waits until the handler is inside get, so the timeout is measured from a request
            // that is already in progress.
            entered.await();
            // Advances the main looper's clock by the full timeout, so the queue fails the
            // operation with its TimeoutException.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Support.TIMEOUT_MS));
            assertEquals("error java.util.concurrent.TimeoutException: Queue operation timed out", response.next());
        } finally {
            // Releases the blocked handler thread even when the assertion fails, so the thread
            // does not stay stuck.
            release.countDown();
        }
    }
}
