/*
 * Calls BleManager's delegate methods directly, as the native side would, and checks the results
 * through the app's listener and the list of linked devices. One test disconnects and reconnects a
 * linked device from the native side. The other checks that sendCb refuses an address without a
 * connection, and that cancelConnectCb removes only a link that is still being opened.
 */
package com.elnoro.mds;

import static com.elnoro.mds.Support.connected;
import static com.elnoro.mds.Support.mds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.elnoro.mds.Support.Recorder;
import com.elnoro.mds.stubs.NativeMds;
import com.selrozo.komposti.NGBLEDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The native side's BLE requests, made through the delegate that the library gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBridgeTest {

    /**
     * Lists the addresses that getConnectedBleDevicesCb reports as linked.
     */
    private static List<String> linked(NGBLEDelegate ble) {
        return Arrays.asList(((BLEWrapper.ConnectedDevices) ble.getConnectedBleDevicesCb()).connectedDevices);
    }

    @Test
    public void theNativeSideClosesAndReopensLinks() {
        Recorder listener = connected("AA:BB:CC:00:09:01", "SN-91");
        NGBLEDelegate ble = NativeMds.bleDelegate();
        // The id that whiteboardToDevice gives must map back to the same address.
        int deviceId = ble.whiteboardToDevice("AA:BB:CC:00:09:01");
        assertEquals("AA:BB:CC:00:09:01", ((BLEWrapper.WbAddress) ble.deviceToWhiteboardCb(deviceId)).wbAddress);
        assertTrue(linked(ble).contains("AA:BB:CC:00:09:01"));

        // The app's listener hears the disconnect even though the native side asked for it.
        assertTrue(ble.disconnectCb("AA:BB:CC:00:09:01"));
        assertEquals("disconnect AA:BB:CC:00:09:01", listener.next());
        assertFalse(linked(ble).contains("AA:BB:CC:00:09:01"));

        // The serial comes back over the reopened link, through sendCb and dataReceived.
        assertTrue(ble.connectCb("AA:BB:CC:00:09:01"));
        assertEquals("connect AA:BB:CC:00:09:01", listener.next());
        assertEquals("complete AA:BB:CC:00:09:01 SN-91", listener.next());
        mds().disconnect("AA:BB:CC:00:09:01");
    }

    @Test
    public void cancelConnectDropsOnlyAPendingLink() {
        // The adapter is enabled before connecting, so the link below stays pending, as the
        // assertions that follow expect.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // No device answers at this address.
        mds().connect("AA:BB:CC:00:09:02", new Recorder());
        NGBLEDelegate ble = NativeMds.bleDelegate();
        // A pending link has no connection yet, so sendCb refuses it.
        assertFalse(ble.sendCb("AA:BB:CC:00:09:02", new byte[1], 1, 1));
        assertTrue(ble.cancelConnectCb("AA:BB:CC:00:09:02"));
        // The first cancel removed the link, so the second finds nothing to cancel.
        assertFalse(ble.cancelConnectCb("AA:BB:CC:00:09:02"));

        connected("AA:BB:CC:00:09:03", "SN-93");
        // A link that is already up is not cancelled, because cancelConnectCb checks connections
        // first.
        assertFalse(ble.cancelConnectCb("AA:BB:CC:00:09:03"));
        mds().disconnect("AA:BB:CC:00:09:03");
    }
}
