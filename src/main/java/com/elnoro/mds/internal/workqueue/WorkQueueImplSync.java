/*
 * Runs each operation right away on the calling thread, so add and addFirst behave the same,
 * nothing waits in a queue, and no semaphore is set.
 */
package com.elnoro.mds.internal.workqueue;

public class WorkQueueImplSync implements WorkQueue {

    public WorkQueueImplSync() {
    }

    @Override
    public void add(QueueOperation operation) {
        operation.run();
    }

    @Override
    public void addFirst(QueueOperation operation) {
        operation.run();
    }

    @Override
    public void cancel(Object tag) {
        // no operation, operations run immediately and are never queued
    }

    @Override
    public void onDestroy() {

    }
}
