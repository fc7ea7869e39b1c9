/*
 * Keeps at most one BLE link per address. A link is opened either by the app through connect or by
 * the native side through connectCb, and each notification packet it receives goes on to the
 * native side. A link sits in links from the moment it starts; its connection enters connections
 * only after notifications are set up, and only then are the monitors, ElnoroConnectedDevices and
 * the native side told. The nativeRequest flag set when a link opens stays with it and picks which
 * native call reports completion. Native writes go through sendCb and are matched to their
 * completion by the native data pointer.
 */
package com.elnoro.mds.internal.connectivity;

import android.content.Context;
import android.util.Log;

import com.elnoro.mds.BLEDelegate;
import com.elnoro.mds.BLEWrapper;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Opens and closes the BLE links over RxAndroidBle and bridges them to the native library: it is
 * the {@link BLEDelegate} of the {@link BLEWrapper} that it creates. Links that the app opens are
 * reported to the native side with bypassConnect/bypassDisconnect, links that the native side asks
 * for with connectCompleted/disconnectCompleted.
 */
public class BleManager implements BLEDelegate {

    private static final String TAG = BleManager.class.getSimpleName();

    /**
     * The library's GATT service: data to the device is written to the first characteristic, data
     * from it arrives as notifications of the second.
     */
    private static final WbBleGattService GATT_SERVICE = new WbBleGattService(
            UUID.fromString("abd7541d-174b-40c0-8915-952815e695e3"),
            UUID.fromString("ccbc11e1-9e55-41e5-974a-5fab5f9ba2ab"));

    /**
     * Created when the class is initialized; its constructor makes it the wrapper's delegate and
     * starts the wrapper's service.
     */
    public static final BleManager INSTANCE = new BleManager();

    /**
     * Told of every link change.
     */
    public interface IBleConnectionMonitor {
        void onConnect(RxBleDevice rxBleDevice);

        void onConnectError(String macAddress, Throwable error);

        void onDisconnect(String macAddress);
    }

    /**
     * Copy-on-write, so a monitor can be added or removed while another thread is looping over
     * them.
     */
    private final List<IBleConnectionMonitor> monitors = new CopyOnWriteArrayList<>();
    // Links being opened or open, by address. A link is open once it has its connection.
    private final Map<String, Subscription> links = new HashMap<>();
    /**
     * A concurrent map because getConnectedBleDevicesCb reads it without taking the lock.
     */
    private final Map<String, RxBleConnection> connections = new ConcurrentHashMap<>();
    // Pending writes, by the native data pointer that sendCb received.
    private final Map<Long, Subscription> sends = new HashMap<>();
    // A device id is its index here.
    private final List<String> deviceAddresses = new ArrayList<>();
    private final BLEWrapper bleWrapper = new BLEWrapper();
    /**
     * Created on the first openLink, from the context that connect stored last.
     */
    private RxBleClient rxBleClient;
    private Context context;

    /**
     * Private, so only INSTANCE is ever registered as the wrapper's delegate.
     */
    private BleManager() {
        bleWrapper.setDelegate(this);
        bleWrapper.startService();
    }

    public void addBleConnectionMonitorListener(IBleConnectionMonitor monitor) {
        monitors.add(monitor);
    }

    public void removeBleConnectionMonitorListener(IBleConnectionMonitor monitor) {
        monitors.remove(monitor);
    }

    /**
     * Opens a link for the app.
     */
    public void connect(String address, Context context) {
        // Stored before opening because openLink needs a context to create the client on first
        // use.
        this.context = context;
        openLink(address, false);
    }

    /**
     * Closes a link that is open or being opened.
     */
    public void disconnect(String address) {
        closeLink(address, false);
    }

    /**
     * Returns false and starts nothing when the address already has an entry. Otherwise it starts
     * the connection and returns true, even if that connection fails later; the outcome arrives
     * through onLinkUp or onLinkError.
     */
    private synchronized boolean openLink(final String address, final boolean nativeRequest) {
        if (links.containsKey(address)) {
            Log.w(TAG, "Already connected or connecting: " + address);
            return false;
        }
        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(context);
        }
        final RxBleDevice device = rxBleClient.getBleDevice(address);
        // establishConnection(false) connects directly instead of waiting for the device to come
        // into range. The chain then enables notifications on the notify characteristic and passes
        // each packet it receives to dataReceived for this address.
        Subscription link = device.establishConnection(false)
                .flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(final RxBleConnection connection) {
                        return connection.setupNotification(GATT_SERVICE.getNotifyCharacteristicUuid())
                                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> call(Observable<byte[]> notifications) {
                                        // Merged after the notifications, so the link is reported
                                        // once its data can be received.
                                        return notifications.mergeWith(Observable.<byte[]>empty()
                                                .doOnCompleted(new Action0() {
                                                    @Override
                                                    public void call() {
                                                        onLinkUp(device, connection, nativeRequest);
                                                    }
                                                }));
                                    }
                                });
                    }
                })
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] data) {
                        // data.length is passed as the size, so every packet is forwarded whole.
                        bleWrapper.dataReceived(address, data, data.length);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // Any error of the chain ends up here, whether the link had come up or
                        // not, and no data follows it.
                        onLinkError(address, error, nativeRequest);
                    }
                });
        // An error raised while subscribing has already ended the link.
        if (!link.isUnsubscribed()) {
            links.put(address, link);
        }
        return true;
    }

    /**
     * Records the connection first, so sendCb and getConnectedBleDevicesCb already see the link by
     * the time the monitors and the native side hear of it.
     */
    private synchronized void onLinkUp(RxBleDevice device, RxBleConnection connection, boolean nativeRequest) {
        String address = device.getMacAddress();
        Log.i(TAG, "Connected: " + address);
        connections.put(address, connection);
        ElnoroConnectedDevices.add(device);
        // The monitors hear of the link before the native side, whose connection event needs it.
        for (IBleConnectionMonitor monitor : monitors) {
            monitor.onConnect(device);
        }
        if (nativeRequest) {
            bleWrapper.connectCompleted(address, true);
        } else {
            bleWrapper.bypassConnect(address);
        }
    }

    /**
     * A link that had come up is treated as dropped. It is reported as a disconnect with
     * bypassDisconnect, whichever side opened it. A link that never came up is a failed connect:
     * the monitors are told, and a native request is also answered with false.
     */
    private synchronized void onLinkError(String address, Throwable error, boolean nativeRequest) {
        Log.w(TAG, "Link error: " + address, error);
        // Removed first, so a later openLink for this address is accepted again.
        links.remove(address);
        if (connections.containsKey(address)) {
            onLinkDown(address, false);
            return;
        }
        for (IBleConnectionMonitor monitor : monitors) {
            monitor.onConnectError(address, error);
        }
        if (nativeRequest) {
            bleWrapper.connectCompleted(address, false);
        }
    }

    /**
     * Returns false for an address with no entry. Unsubscribing ends the connection without
     * calling the chain's error handler, so a link that was up has its disconnect reported here
     * instead.
     */
    private synchronized boolean closeLink(String address, boolean nativeRequest) {
        Subscription link = links.remove(address);
        if (link == null) {
            return false;
        }
        link.unsubscribe();
        if (connections.containsKey(address)) {
            onLinkDown(address, nativeRequest);
        }
        return true;
    }

    /**
     * Not synchronized itself; both of its callers already hold the lock.
     */
    private void onLinkDown(String address, boolean nativeRequest) {
        Log.i(TAG, "Disconnected: " + address);
        connections.remove(address);
        ElnoroConnectedDevices.remove(address);
        for (IBleConnectionMonitor monitor : monitors) {
            monitor.onDisconnect(address);
        }
        if (nativeRequest) {
            bleWrapper.disconnectCompleted(address, true);
        } else {
            bleWrapper.bypassDisconnect(address);
        }
    }

    /**
     * Only a write still listed in sends is reported, so a write removed by cancelSendCb gets no
     * completion.
     */
    private synchronized void onSent(long wbLocalDataPointer, boolean success) {
        if (sends.remove(wbLocalDataPointer) != null) {
            bleWrapper.sendCompleted(wbLocalDataPointer, success);
        }
    }

    //////////////////////////
    // BLEDelegate
    //////////////////////////
    @Override
    public boolean connectCb(String wbAddress) {
        // The native side can open links once the app has given a context.
        return context != null && openLink(wbAddress, true);
    }

    /**
     * Holding the lock across both checks stops onLinkUp from bringing the link up between them.
     */
    @Override
    public synchronized boolean cancelConnectCb(String wbAddress) {
        // Only a link that is still being opened.
        return !connections.containsKey(wbAddress) && closeLink(wbAddress, true);
    }

    @Override
    public boolean disconnectCb(String wbAddress) {
        // Closes a link whether it is up or still opening. disconnectCompleted goes to the native
        // side only when the link was up; a pending link is dropped silently, yet the call still
        // returns true.
        return closeLink(wbAddress, true);
    }

    /**
     * Returns false while the address has no connection, as for a link still being opened.
     * Arrays.copyOf trims the native buffer to wbSize bytes. The write's subscription stays under
     * the data pointer until onSent or cancelSendCb removes it.
     */
    @Override
    public synchronized boolean sendCb(String wbAddress, byte[] wbData, int wbSize, final long wbLocalDataPointer) {
        RxBleConnection connection = connections.get(wbAddress);
        if (connection == null) {
            return false;
        }
        sends.put(wbLocalDataPointer, connection
                .writeCharacteristic(GATT_SERVICE.getWriteCharacteristicUuid(), Arrays.copyOf(wbData, wbSize))
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] written) {
                        onSent(wbLocalDataPointer, true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        Log.w(TAG, "Send failed", error);
                        onSent(wbLocalDataPointer, false);
                    }
                }));
        return true;
    }

    @Override
    public synchronized boolean cancelSendCb(long wbLocalDataPointer) {
        Subscription send = sends.remove(wbLocalDataPointer);
        if (send == null) {
            return false;
        }
        // Stopping the write here means its callbacks no longer run, so no completion is sent for
        // it.
        send.unsubscribe();
        return true;
    }

    @Override
    public synchronized BLEWrapper.WbAddress deviceToWhiteboardCb(int wbDeviceId) {
        // Ids are indexes into deviceAddresses; an id out of range gives null.
        if (wbDeviceId < 0 || wbDeviceId >= deviceAddresses.size()) {
            return null;
        }
        return new BLEWrapper.WbAddress(deviceAddresses.get(wbDeviceId));
    }

    /**
     * An unknown address is appended. Because nothing is ever removed from the list, an address
     * keeps its id for the life of the process. Example: the first address seen gets 0, a second
     * one gets 1, and asking for the first again gives 0.
     */
    @Override
    public synchronized int whiteboardToDevice(String wbAddress) {
        if (!deviceAddresses.contains(wbAddress)) {
            deviceAddresses.add(wbAddress);
        }
        return deviceAddresses.indexOf(wbAddress);
    }

    @Override
    public BLEWrapper.ConnectedDevices getConnectedBleDevicesCb() {
        // A snapshot of the addresses whose link is up, taken without the lock from the concurrent
        // map.
        return new BLEWrapper.ConnectedDevices(connections.keySet().toArray(new String[0]));
    }
}
