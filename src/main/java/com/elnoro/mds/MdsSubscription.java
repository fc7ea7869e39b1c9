package com.elnoro.mds;

/**
 * A subscription made with {@link Mds#subscribe(String, String, MdsNotificationListener)}.
 */
public interface MdsSubscription {

    /**
     * Stops the notifications of this subscription.
     */
    void unsubscribe();
}
