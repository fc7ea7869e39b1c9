/*
 * Declares the native entry points as instance methods of one shared object. The class loads the
 * native library named mds when it is initialized, before any of these methods can be called.
 */
package com.elnoro.mds;

/**
 * JNI binding of the native MDS library. Each request returns the native task id, negative when
 * the call failed; the answer comes later through the {@link SDSInternalDelegate}.
 */
public class SDSInternalWrapper {

    public static final SDSInternalWrapper INSTANCE = new SDSInternalWrapper();

    static {
        // Runs once, on the first use of the class. If the library cannot be loaded, class
        // initialization fails and INSTANCE is never created.
        System.loadLibrary("mds");
    }

    /**
     * Private, so INSTANCE is the only object.
     */
    private SDSInternalWrapper() {
    }

    public native void setPaths(String dbPath, String dataPath);

    public native void startService(String configuration, String options);

    public native void setDelegate(SDSInternalDelegate delegate);

    public native int get(String uri, String contract);

    public native int put(String uri, String contract);

    public native int post(String uri, String contract);

    public native int del(String uri, String contract);

    public native int registerMdsResource(String uri, String contract);

    public native int registerWbResource(String uri, String contract);
}
