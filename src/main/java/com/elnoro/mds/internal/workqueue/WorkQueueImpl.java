/*
 * Runs queued operations one at a time on its own thread. Each operation taken from the queue gets
 * the shared semaphore and is run, and the thread then blocks on that semaphore until the
 * operation releases it. So the next operation starts only after the current one has stopped.
 * Operations can be appended, put at the front, or cancelled by tag while still queued; onDestroy
 * ends the loop and rejects further adds.
 */
package com.elnoro.mds.internal.workqueue;

import android.util.Log;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

public class WorkQueueImpl implements WorkQueue {
    private static final String TAG = WorkQueueImpl.class.getSimpleName();

    private BlockingDeque<QueueOperation> queue = new LinkedBlockingDeque<>();
    /**
     * Starting at zero permits makes acquire wait until the running operation releases one.
     */
    private Semaphore semaphore = new Semaphore(0); //zero initialized semaphore;
    private volatile boolean stopRequested = false;
    private final Thread queueExecutorThread;

    public WorkQueueImpl() {
        queueExecutorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    try {
                        // take blocks while the deque is empty.
                        QueueOperation operation = queue.take();
                        operation.setQueueBlockingSemaphore(semaphore);
                        runOperation(operation);
                        // An operation cancelled before it ran still releases a permit from run,
                        // so this doesn't hang.
                        semaphore.acquire();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and the loop checks stopRequested again, so
                        // only onDestroy ends it.
                        Log.e(TAG, "Interrupted while processing work queue", e);
                    }
                }
            }
        });

        queueExecutorThread.start();
    }

    @Override
    public void add(QueueOperation operation) {
        if (!stopRequested) {
            queue.add(operation);
        } else {
            throw new IllegalStateException("Can not add operations, queue already destroyed");
        }
    }

    @Override
    public void addFirst(QueueOperation operation) {
        if (!stopRequested) {
            queue.addFirst(operation);
        } else {
            throw new IllegalStateException("Can not add operations, queue already destroyed");
        }
    }

    @Override
    public void cancel(Object tag) {
        if (tag == null) {
            // an operation with null tag is probably unmanaged
            // thus ignoring it
            return;
        }

        // Reaches only operations still in the deque, not the one already taken.
        // LinkedBlockingDeque iteration tolerates concurrent adds.
        for (QueueOperation operation : queue) {
            if (tag.equals(operation.getTag())) {
                operation.cancel();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releasing unblocks the executor if it is waiting on a running operation, and the
        // interrupt if it is waiting for the next one.
        semaphore.release();
        stopRequested = true;
        queueExecutorThread.interrupt();
    }

    /**
     * Protected so a subclass can change how an operation is executed.
     */
    protected void runOperation(QueueOperation operation) {
        operation.run();
    }
}
