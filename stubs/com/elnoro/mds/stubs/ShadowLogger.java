package com.elnoro.mds.stubs;

import android.util.Log;

import com.elnoro.mds.Logger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native logger of the maker's libmds: it keeps the native level, which starts at
 * DEBUG (1), and writes messages to the Android log while piping to it is on.
 */
@Implements(Logger.class)
public class ShadowLogger {

    private static final int[] PRIORITIES = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.INFO, Log.ERROR};

    static volatile int level = 1;
    private static volatile boolean pipeToOSLogging;

    @Resetter
    public static void reset() {
        level = 1;
        pipeToOSLogging = false;
    }

    @Implementation
    protected static void logMessage(int level, String msg) {
        if (pipeToOSLogging) {
            Log.println(PRIORITIES[level], "MDS", msg);
        }
    }

    @Implementation
    protected static int getKompostiLogLevel() {
        return level;
    }

    @Implementation
    protected static void setPipeToOSLoggingEnabled(boolean enable) {
        pipeToOSLogging = enable;
    }
}
