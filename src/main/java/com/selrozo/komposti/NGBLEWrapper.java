/*
 * Java side of a JNI bridge to a native BLE library. Events passed in by callers are forwarded
 * unchanged to private native methods: connect and disconnect results, received data, send
 * completions and bypass requests. setDelegate hands an NGBLEDelegate to native code through
 * wbSetDelegate. close() and dispose() only clear the _mNGBLE field, and finalize() calls close()
 * when the object is collected.
 */
package com.selrozo.komposti;

import com.elnoro.mds.Logger;

public class NGBLEWrapper {

    static final String TAG = "NGBLEWrapper";
    private NGBLEDelegate delegate;
    private Long _mNGBLE = null;


    public static enum DebugLevel {
        LOG_LEVEL_TRACE,
        LOG_LEVEL_DEBUG,
        LOG_LEVEL_INFO,
        LOG_LEVEL_SUCCESS,
        LOG_LEVEL_ERROR
    }

    @Override
    protected void finalize() {
        Logger.d(TAG, "finalize() called");
        close();

        // Anything thrown by super.finalize() is swallowed, so the close() above it always runs
        // and collection is never interrupted.
        try {
            super.finalize();
        } catch (Throwable ignored) {
        }
    }

    public void close() {
        Logger.d(TAG, "close() called");

        // Only the Java reference is cleared and no native method is called, so repeated close()
        // or dispose() calls change nothing more.
        _mNGBLE = null;
    }

    public void dispose() {
        Logger.d(TAG, "dispose() called");

        close();
    }

    public void setDebugLevel(DebugLevel lvl) {
        // Enum constants map in order to native levels 0 through 4, so LOG_LEVEL_INFO becomes 2.
        // The default of 1 is used only if no case matches.
        int nativeLvl = 1; // DEBUG as default
        switch (lvl) {
            case LOG_LEVEL_TRACE:
                nativeLvl = 0;
                break;
            case LOG_LEVEL_DEBUG:
                nativeLvl = 1;
                break;
            case LOG_LEVEL_INFO:
                nativeLvl = 2;
                break;
            case LOG_LEVEL_SUCCESS:
                nativeLvl = 3;
                break;
            case LOG_LEVEL_ERROR:
                nativeLvl = 4;
                break;
            default:
                break;
        }

        setDebugLevelImpl(nativeLvl);
    }

    private native void setDebugLevelImpl(int nativeLvl);

    // NGBLE
    public void setDelegate(NGBLEDelegate delegate) {
        // The delegate is stored in this wrapper as well as passed to native code, so it stays
        // referenced for as long as the wrapper lives.
        this.delegate = delegate;

        Logger.d(TAG, "Calling wbSetDelegate(delegate)");
        wbSetDelegate(delegate);
    }

    private native void wbSetDelegate(Object delegate);

    public void startService() {
        Logger.d(TAG, "Calling connectWb(). ");
    }

    public void sendCompleted(long wbLocalDataPointer, boolean wbSuccess) {
        // The log's hex text is built from the pointer cast to int. wbSendCompleted still gets the
        // full long, which is the same value type that sendCb receives.
        Logger.d(TAG, "sendCompleted: calling wbSendCompleted(" +
                Long.toHexString((int) (wbLocalDataPointer & 0xFFFFFFFFL)) + ", " +
                wbSuccess + ")");
        wbSendCompleted(wbLocalDataPointer, wbSuccess);
    }

    private native void wbSendCompleted(long wbLocalDataPointer, boolean wbSuccess);

    public void dataReceived(String wbAddress, byte[] wbData, int wbSize) {
        wbDataReceived(wbAddress, wbData, wbSize);
    }

    private native void wbDataReceived(String wbAddress, byte[] wbData, int wbSize);

    public void connectCompleted(String wbAddress, boolean wbSuccess) {
        wbConnectCompleted(wbAddress, wbSuccess);
    }

    private native void wbConnectCompleted(String wbAddress, boolean wbSuccess);

    public void disconnectCompleted(String wbAddress, boolean wbSuccess) {
        wbDisconnectCompleted(wbAddress, wbSuccess);
    }

    private native void wbDisconnectCompleted(String wbAddress, boolean wbSuccess);

    public void bypassConnect(String wbAddress) {
        wbBypassConnect(wbAddress);
    }

    private native void wbBypassConnect(String wbAddress);

    public void bypassDisconnect(String wbAddress) {
        wbBypassDisconnect(wbAddress);
    }

    private native void wbBypassDisconnect(String wbAddress);
}
