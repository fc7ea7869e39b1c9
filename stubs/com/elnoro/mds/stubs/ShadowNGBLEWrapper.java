package com.elnoro.mds.stubs;

import com.selrozo.komposti.NGBLEDelegate;
import com.selrozo.komposti.NGBLEWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for the native half of NGBLEWrapper (the maker's libmds BLE bridge): link changes and
 * data go to {@link NativeMds}, the debug level to {@link ShadowLogger}.
 */
@Implements(NGBLEWrapper.class)
public class ShadowNGBLEWrapper {

    @Implementation
    protected void setDebugLevelImpl(int nativeLvl) {
        ShadowLogger.level = nativeLvl;
    }

    @Implementation
    protected void wbSetDelegate(Object delegate) {
        NativeMds.bleDelegate = (NGBLEDelegate) delegate;
    }

    @Implementation
    protected void wbSendCompleted(long wbLocalDataPointer, boolean wbSuccess) {
        NativeMds.sendCompleted(wbLocalDataPointer, wbSuccess);
    }

    @Implementation
    protected void wbDataReceived(String wbAddress, byte[] wbData, int wbSize) {
        NativeMds.dataReceived(wbAddress, Arrays.copyOf(wbData, wbSize));
    }

    @Implementation
    protected void wbConnectCompleted(String wbAddress, boolean wbSuccess) {
        if (wbSuccess) {
            NativeMds.linkUp(wbAddress);
        }
    }

    @Implementation
    protected void wbDisconnectCompleted(String wbAddress, boolean wbSuccess) {
        NativeMds.linkDown(wbAddress);
    }

    @Implementation
    protected void wbBypassConnect(String wbAddress) {
        NativeMds.linkUp(wbAddress);
    }

    @Implementation
    protected void wbBypassDisconnect(String wbAddress) {
        NativeMds.linkDown(wbAddress);
    }
}
