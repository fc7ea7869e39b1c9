/*
 * Callbacks that NGBLEWrapper.setDelegate passes to native code for requesting connects,
 * disconnects and sends, and for mapping between device ids and addresses.
 */
package com.selrozo.komposti;

public interface NGBLEDelegate {
    boolean connectCb(String wbAddress);
    boolean cancelConnectCb(String wbAddress);
    boolean disconnectCb(String wbAddress);
    boolean sendCb(String wbAddress, byte[] wbData, int wbSize, long wbLocalDataPointer);
    boolean cancelSendCb(long wbLocalDataPointer);
    Object deviceToWhiteboardCb(int deviceId);
    int whiteboardToDevice(String wbAddress);
    Object getConnectedBleDevicesCb();
}
