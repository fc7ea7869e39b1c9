/*
 * Holds a process-wide, thread-safe map from MAC address to linked device. Only this package can
 * write to it, while anyone can read it through getConnectedRxDevice.
 */
package com.elnoro.mds.internal.connectivity;

import com.polidea.rxandroidble.RxBleDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices that have an open BLE link, keyed by their MAC address. BleManager keeps it.
 */
public final class ElnoroConnectedDevices {

    private static final Map<String, RxBleDevice> connectedDevices = new ConcurrentHashMap<>();

    private ElnoroConnectedDevices() {
    }

    static void add(RxBleDevice device) {
        // Adding a device under an address already present replaces the earlier entry.
        connectedDevices.put(device.getMacAddress(), device);
    }

    static void remove(String macAddress) {
        connectedDevices.remove(macAddress);
    }

    /**
     * @return the linked device with this address, or null when there is none
     */
    public static RxBleDevice getConnectedRxDevice(String macAddress) {
        return connectedDevices.get(macAddress);
    }
}
