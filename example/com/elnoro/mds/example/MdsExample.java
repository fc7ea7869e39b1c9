/*
 * Runs one pass of an app's use of the library as a JUnit test under Robolectric, started from
 * main. main stores the address and serial as system properties, runs the class with JUnitCore,
 * prints each failure's trace and exits with 0 or 1. The test connects, writes and reads a value
 * on the device, subscribes to a path and notifies it, registers, reads, unregisters and rereads a
 * resource of its own, then disconnects. Every listener prints one line and releases one permit on
 * the shared semaphore, and each step waits in await until all of its answers have come in.
 */
package com.elnoro.mds.example;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsConnectionListener;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsResource;
import com.elnoro.mds.MdsResponse;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.MdsSubscription;
import com.elnoro.mds.stubs.SensorDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Semaphore;

/**
 * What an app does with the library, against the stand-ins of stubs/ for the native library and
 * the sensor. It runs under Robolectric; each line that it prints comes from a listener.
 * Arguments: the device's BLE address and its serial.
 */
@RunWith(RobolectricTestRunner.class)
public class MdsExample {

    /**
     * Starts at zero. Each answer adds one permit and await(n) takes n at once, so a step moves on
     * only after all of its answers have arrived.
     */
    private final Semaphore answers = new Semaphore(0);

    public static void main(String[] args) {
        // The arguments travel as system properties because JUnitCore creates the test instance
        // itself and passes it nothing; missing arguments fall back to the defaults.
        System.setProperty("example.address", args.length > 0 ? args[0] : "AA:BB:CC:DD:EE:01");
        System.setProperty("example.serial", args.length > 1 ? args[1] : "ECHO-1");
        Result result = new JUnitCore().run(MdsExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A nonzero status tells a calling script that the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        String address = System.getProperty("example.address");
        String serial = System.getProperty("example.serial");
        SensorDevice.create(address, serial);
        Mds mds = Mds.builder().build(RuntimeEnvironment.getApplication());

        mds.connect(address, new MdsConnectionListener() {
            @Override
            public void onConnect(String bleMacAddress) {
                System.out.println("onConnect " + bleMacAddress);
            }

            @Override
            public void onConnectionComplete(String bleMacAddress, String serial) {
                System.out.println("onConnectionComplete " + bleMacAddress + " " + serial);
                // onConnect releases nothing, so the single await after connect lasts until
                // completion, disconnect or error, each of which releases one permit.
                answers.release();
            }

            @Override
            public void onDisconnect(String bleMacAddress) {
                System.out.println("onDisconnect " + bleMacAddress);
                answers.release();
            }

            @Override
            public void onError(MdsException exception) {
                System.out.println("onError " + exception.getMessage());
                answers.release();
            }
        });
        await(1);

        mds.put(serial + "/Example/Value", "{\"Value\":42}", response("PUT"));
        mds.get(serial + "/Example/Value", null, response("GET"));
        // Both requests are sent before the wait for two permits, so the order in which their
        // answers arrive does not matter.
        await(2);

        // Subscribes through the event-listener path, naming in the JSON body the path whose
        // notifications it wants.
        MdsSubscription subscription = mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\":\"Example/Counter\"}",
                new MdsNotificationListener() {
                    @Override
                    public void onNotification(String data) {
                        System.out.println("onNotification " + data);
                        answers.release();
                    }

                    @Override
                    public void onError(MdsException error) {
                        System.out.println("onNotification error " + error.getMessage());
                        answers.release();
                    }
                });
        mds.sendNotification("Example/Counter", "{\"Count\":1}", response("sendNotification"));
        // Two permits, one from the notification and one from sendNotification's response, in
        // whichever order they come.
        await(2);
        subscription.unsubscribe();

        mds.registerResource("Example/Greeting", new GreetingResource());
        // Waits for onResourceReady, so the first GET is made only after the registration has
        // taken effect.
        await(1);
        mds.get("Example/Greeting", null, response("GET Example/Greeting"));
        await(1);
        mds.unregisterResource("Example/Greeting");
        // This answer releases a permit whether it is a success or an error.
        mds.get("Example/Greeting", null, response("GET Example/Greeting"));
        await(1);

        mds.disconnect(address);
        await(1);
    }

    /**
     * Labels the printed line with the call name, so the output shows which request answered, and
     * releases one permit on success and on error alike.
     */
    private MdsResponseListener response(String call) {
        return new MdsResponseListener() {
            @Override
            public void onSuccess(String data) {
                System.out.println(call + " onSuccess " + data);
                answers.release();
            }

            @Override
            public void onError(MdsException error) {
                System.out.println(call + " onError " + error.getMessage());
                answers.release();
            }
        };
    }

    /** Runs the main looper, where the listeners are called, until they have answered. */
    private void await(int count) {
        // tryAcquire(count) takes all of the permits or none of them, so answers that arrive over
        // several passes add up until enough are there. Each pass that comes up short drains the
        // tasks queued on the main looper and then yields to other threads.
        while (!answers.tryAcquire(count)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** A resource of the app's own that greets whoever asks. */
    private class GreetingResource implements MdsResource {
        @Override
        public MdsResponse get(Uri uri, String contract) {
            // Answers every GET with status 200 and the same JSON body, whatever the URI or
            // contract.
            return new MdsResponse(200, "{\"Greeting\":\"Hello from the app\"}");
        }

        @Override
        public MdsResponse put(Uri uri, String contract) {
            // Every other method answers 405 with an empty JSON object.
            return new MdsResponse(405, "{}");
        }

        @Override
        public MdsResponse post(Uri uri, String contract) {
            return new MdsResponse(405, "{}");
        }

        @Override
        public MdsResponse delete(Uri uri, String contract) {
            return new MdsResponse(405, "{}");
        }

        @Override
        public MdsResponse subscribe(Uri uri, String contract) {
            return new MdsResponse(405, "{}");
        }

        @Override
        public MdsResponse unsubscribe(Uri uri, String contract) {
            return new MdsResponse(405, "{}");
        }

        @Override
        public MdsResponse put(Uri uri, byte[] contract, long contractSize, long headerPointer) {
            return new MdsResponse(405, "{}");
        }

        @Override
        public void onResourceReady() {
            System.out.println("onResourceReady Example/Greeting");
            answers.release();
        }

        @Override
        public void onError(MdsException error) {
            // Releases no permit, unlike onResourceReady.
            System.out.println("onResourceError " + error.getMessage());
        }
    }
}
