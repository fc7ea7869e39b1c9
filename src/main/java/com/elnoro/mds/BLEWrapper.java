/*
 * Connects an NGBLEWrapper to a BLEDelegate in both directions. setDelegate installs an adapter
 * whose callbacks pass their arguments straight to the given delegate and return its answer. The
 * other public methods go the other way, passing completion and received-data reports into the
 * same NGBLEWrapper. The same long wbLocalDataPointer value appears in sendCb, cancelSendCb and
 * sendCompleted.
 */
package com.elnoro.mds;

import com.selrozo.komposti.NGBLEDelegate;
import com.selrozo.komposti.NGBLEWrapper;

public class BLEWrapper {

    /**
     * Each BLEWrapper creates and owns its own NGBLEWrapper, and every method here acts on that
     * one instance.
     */
    private final NGBLEWrapper ngbleWrapper = new NGBLEWrapper();

    /**
     * Holds one address string. deviceToWhiteboardCb returns it where the NGBLEDelegate side
     * declares a plain Object.
     */
    static public class WbAddress {
        public WbAddress(String address) {
            this.wbAddress = address;
        }

        final public String wbAddress;
    }

    static public class ConnectedDevices {
        public ConnectedDevices(String[] connectedDevices) {
            // A null list becomes an empty array, so connectedDevices is never null and its length
            // can be read directly.
            if (connectedDevices == null)
                connectedDevices = new String[0];
            this.connectedDevices = connectedDevices;
        }

        final public String[] connectedDevices;
    }


    /**
     * The adapter captures delegate, so that object receives every later callback the NGBLEWrapper
     * makes through it.
     */
    public void setDelegate(BLEDelegate delegate) {

        ngbleWrapper.setDelegate(new NGBLEDelegate() {
            @Override
            public boolean connectCb(String wbAddress) {
                return delegate.connectCb(wbAddress);
            }

            @Override
            public boolean cancelConnectCb(String wbAddress) {
                return delegate.cancelConnectCb(wbAddress);
            }

            @Override
            public boolean disconnectCb(String wbAddress) {
                return delegate.disconnectCb(wbAddress);
            }

            @Override
            public boolean sendCb(String wbAddress, byte[] wbData, int wbSize, long wbLocalDataPointer) {
                return delegate.sendCb(wbAddress, wbData, wbSize, wbLocalDataPointer);
            }

            @Override
            public boolean cancelSendCb(long wbLocalDataPointer) {
                return delegate.cancelSendCb(wbLocalDataPointer);
            }

            // NGBLEDelegate declares Object here, so the WbAddress from the delegate passes
            // through uncast.
            @Override
            public Object deviceToWhiteboardCb(int wbDeviceId) {
                return delegate.deviceToWhiteboardCb(wbDeviceId);
            }

            @Override
            public int whiteboardToDevice(String wbAddress) {
                return delegate.whiteboardToDevice(wbAddress);
            }

            // The ConnectedDevices from the delegate is likewise returned as an Object.
            @Override
            public Object getConnectedBleDevicesCb() {
                return delegate.getConnectedBleDevicesCb();
            }
        });
    }

    public void startService() {
        ngbleWrapper.startService();
    }

    /**
     * Takes the same long handle that sendCb and cancelSendCb carry, along with the success flag.
     */
    public void sendCompleted(long wbLocalDataPointer, boolean wbSuccess) {
        ngbleWrapper.sendCompleted(wbLocalDataPointer, wbSuccess);
    }

    public void dataReceived(String wbAddress, byte[] wbData, int wbSize) {
        ngbleWrapper.dataReceived(wbAddress, wbData, wbSize);
    }

    public void connectCompleted(String wbAddress, boolean wbSuccess) {
        ngbleWrapper.connectCompleted(wbAddress, wbSuccess);
    }

    public void disconnectCompleted(String wbAddress, boolean wbSuccess) {
        ngbleWrapper.disconnectCompleted(wbAddress, wbSuccess);
    }

    public void bypassConnect(String wbAddress) {
        ngbleWrapper.bypassConnect(wbAddress);
    }

    public void bypassDisconnect(String wbAddress) {
        ngbleWrapper.bypassDisconnect(wbAddress);
    }
}
