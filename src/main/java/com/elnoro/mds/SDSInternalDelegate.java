package com.elnoro.mds;

import android.support.annotation.NonNull;

public interface SDSInternalDelegate {

    /**
     * Operation codes that are compared as plain ints, so each value must stay distinct.
     */
    int SDS_POST = 0;
    int SDS_GET = 1;
    int SDS_PUT = 2;
    int SDS_DEL = 3;
    int SDS_RESPONSE = 4;

    void SDSInternalCallback(int type, int sc, String refUri, byte[] data);
    @NonNull String WbResourceCallback(int type, int sc, String refUri, byte[] data);
    @NonNull String MdsResourceCallback(int type, int sc, String refUri, byte[] data);

}
