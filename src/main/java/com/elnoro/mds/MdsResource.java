package com.elnoro.mds;

import android.net.Uri;

/**
 * MDS Resource interface.
 * Allows exposing new MDS resource to other Elnoro devices
 * */
public interface MdsResource {

    MdsResponse get(Uri uri, String contract);

    MdsResponse put(Uri uri, String contract);

    MdsResponse post(Uri uri, String contract);

    MdsResponse delete(Uri uri, String contract);

    MdsResponse subscribe(Uri uri, String contract);

    MdsResponse unsubscribe(Uri uri, String contract);

    /**
     * Overload for binary contracts, alongside the string form of put. contractSize gives the
     * length.
     */
    MdsResponse put(Uri uri, byte[] contract, long contractSize, long headerPointer);

    /**
     * Signals that the resource is ready, separately from the operation methods above.
     */
    void onResourceReady();

    void onError(MdsException error);
}
