/*
 * Sends formatted messages to a native logger. The threshold is read from getKompostiLogLevel on
 * every call, and a message is passed to logMessage only when that threshold is at or below the
 * message's level value. Text is built with String.format and prefixed with the tag in
 * parentheses.
 */
package com.elnoro.mds;

import android.util.Log;

public class Logger {

    /**
     * These are the values exchanged with the native side. There is no 3, so ERROR is 4.
     */
    enum KompostiLogLevel {
        TRACE(0),
        DEBUG(1),
        INFO(2),
        ERROR(4);

        private final int value;
        private KompostiLogLevel(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    private native static void logMessage(int level, String msg);
    private native static int getKompostiLogLevel();
    public native static void setPipeToOSLoggingEnabled(boolean enable);

    /**
     * Formats first and then adds the tag. For example, tag "Ble", msg "n=%d" and argument 5 give
     * "(Ble)n=5".
     */
    static String getMsg(String tag, String msg, Object... args) {
        String s = String.format(msg, args);
        return "(" + tag + ")" + s;
    }

    public static boolean isTRACE() {

        return getKompostiLogLevel() <= KompostiLogLevel.TRACE.getValue();
    }

    public static void v(String tag, String string, Object... args) {

        // Unlike the other levels, a filtered trace message is not dropped. It goes to Android's
        // Log.v, without the tag prefix.
        if (getKompostiLogLevel() <= KompostiLogLevel.TRACE.getValue())
        {
            logMessage(KompostiLogLevel.TRACE.getValue(),
                    getMsg(tag, string, args));
        }
        else Log.v(tag, String.format(string, args));
    }

    public static void d(String tag, String string, Object... args) {

        // With threshold 2 (INFO), the test 2 <= 1 fails and the message is dropped, while i and e
        // still log.
        if (getKompostiLogLevel() <= KompostiLogLevel.DEBUG.getValue())
        {
            logMessage(KompostiLogLevel.DEBUG.getValue(),
                    getMsg(tag, string, args));
        }

    }

    public static void i(String tag, String string, Object... args) {

        if (getKompostiLogLevel() <= KompostiLogLevel.INFO.getValue())
        {
            logMessage(KompostiLogLevel.INFO.getValue(),
                    getMsg(tag, string, args));
        }

    }

    public static void w(String tag, String string, Object... args) {

        // Warnings are gated and sent at the INFO value, so they share i's threshold.
        if (getKompostiLogLevel() <= KompostiLogLevel.INFO.getValue())
        {
            logMessage(KompostiLogLevel.INFO.getValue(),
                    getMsg(tag, string, args));
        }

    }

    public static void e(String tag, String string, Object... args) {

        if (getKompostiLogLevel() <= KompostiLogLevel.ERROR.getValue())
        {
            logMessage(KompostiLogLevel.ERROR.getValue(),
                    getMsg(tag, string, args));
        }

    }
}
