/*
 * Each callback takes a task id, one of the integer call types below, a header string and raw body
 * bytes. Two of the callbacks must return a non-null string.
 */
package com.elnoro.mds;

import android.support.annotation.NonNull;

public interface SDSInternalDelegate {

    int SDS_POST = 0;
    int SDS_GET = 1;
    int SDS_PUT = 2;
    int SDS_DEL = 3;
    int SDS_RESPONSE = 4;

    void SDSInternalCallback(int taskId, int sdsCallType, String header, byte[] body);
    @NonNull String WbResourceCallback(int taskId, int sdsCallType, String header, byte[] body);
    @NonNull String MdsResourceCallback(int taskId, int sdsCallType, String header, byte[] body);

}
