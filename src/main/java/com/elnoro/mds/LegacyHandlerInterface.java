package com.elnoro.mds;

import android.content.Context;

/**
 * Defines the interface for the legacy handler.
 */
public interface LegacyHandlerInterface {
    boolean init(long legacySensorId, Context context);
    /**
     * The interface itself gives no meaning to these int return values.
     */
    int connect(String deviceAddress);
    int disconnect(String deviceAddress);
}
