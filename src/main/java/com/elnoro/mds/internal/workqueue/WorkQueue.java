/*
 * Declares the queue that operations run on: two ways to enqueue, cancelling by tag, and a
 * teardown call.
 */
package com.elnoro.mds.internal.workqueue;

/**
 * A queue that runs {@link QueueOperation}s.
 */
public interface WorkQueue {

    void add(QueueOperation operation);

    void addFirst(QueueOperation operation);

    /**
     * Cancels the queued operations whose tag equals the given one.
     */
    void cancel(Object tag);

    void onDestroy();
}
