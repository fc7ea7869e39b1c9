package com.elnoro.mds.stubs;

import com.elnoro.mds.SDSInternalDelegate;
import com.elnoro.mds.SDSInternalWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native half of SDSInternalWrapper (the maker's libmds): hands each native call
 * to {@link NativeMds}.
 */
@Implements(SDSInternalWrapper.class)
public class ShadowSDSInternalWrapper {

    @Implementation
    protected void startService(String configuration, String options) {
        NativeMds.start();
    }

    @Implementation
    protected void setDelegate(SDSInternalDelegate delegate) {
        NativeMds.delegate = delegate;
    }

    @Implementation
    protected int get(String uri, String contract) {
        return NativeMds.request(SDSInternalDelegate.SDS_GET, uri, contract);
    }

    @Implementation
    protected int put(String uri, String contract) {
        return NativeMds.request(SDSInternalDelegate.SDS_PUT, uri, contract);
    }

    @Implementation
    protected int post(String uri, String contract) {
        return NativeMds.request(SDSInternalDelegate.SDS_POST, uri, contract);
    }

    @Implementation
    protected int del(String uri, String contract) {
        return NativeMds.request(SDSInternalDelegate.SDS_DEL, uri, contract);
    }

    @Implementation
    protected int registerMdsResource(String uri, String contract) {
        return NativeMds.request(SDSInternalDelegate.SDS_POST, uri, contract);
    }

    @Implementation
    protected int registerWbResource(String uri, String contract) {
        return NativeMds.request(SDSInternalDelegate.SDS_POST, uri, contract);
    }
}
