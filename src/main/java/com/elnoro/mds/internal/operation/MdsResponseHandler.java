/*
 * Callback that an operation stores under its task id to receive the wrapper's response or an
 * error.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

interface MdsResponseHandler {

    void onResponse(MdsHeader header, String data);
    void onError(MdsException error);
}
