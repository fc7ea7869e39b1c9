/*
 * Callbacks for one operation: response text on success, an MdsException on failure.
 */
package com.elnoro.mds;

/**
 * Response Listener
 * */
public interface MdsResponseListener {

    void onSuccess(String data);

    void onError(MdsException error);
}
