/*
 * Callbacks that BLEWrapper.setDelegate relays unchanged. Requests name a device by its address
 * string, and two methods convert between integer device ids and those strings.
 */
package com.elnoro.mds;

public interface BLEDelegate {

        boolean connectCb(String wbAddress);
        boolean cancelConnectCb(String wbAddress);
        boolean disconnectCb(String wbAddress);
        boolean sendCb(String wbAddress, byte[] wbData, int wbSize, long wbLocalDataPointer);
        boolean cancelSendCb(long wbLocalDataPointer);

        BLEWrapper.WbAddress deviceToWhiteboardCb(int wbDeviceId);
        int whiteboardToDevice(String wbAddress);
        BLEWrapper.ConnectedDevices getConnectedBleDevicesCb();
}
