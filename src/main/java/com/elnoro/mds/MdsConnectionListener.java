package com.elnoro.mds;

/**
 * Connection state listener interface
 */

public interface MdsConnectionListener {

    /**
     * Connecting to a Elnoro device has been requested.
     * The connection is not ready until the {@link MdsConnectionListener#onConnectionComplete(String, String)} callback is invoked.
     *
     * @param bleMacAddress The BLE address of the connected device
     */
    void onConnect(String bleMacAddress);

    /**
     * Disconnecting from the Elnoro device is requested.
     *
     * @param bleMacAddress The BLE address of the disconnected device
     */
    void onDisconnect(final String bleMacAddress);

    /**
     * Connection to Elnoro device is ready.
     *
     * @param bleMacAddress The BLE address of the connected device
     * @param serial The serial number of the connected device
     */
    void onConnectionComplete(String bleMacAddress, String serial);

    /**
     * On Error
     *
     * @param exception The error that occurred
     */
    void onError(MdsException exception);
}
