/*
 * Base for work items that hold their queue until they finish. run moves the state from WAITING to
 * RUNNING_BUSY, calls protectedRun and then settles the state. onCompleted or onError may be
 * called during protectedRun or later from a callback. Finishing inside protectedRun only marks
 * STOP_PENDING, and run then moves to FINISHED and calls onStop; finishing later goes straight
 * from RUNNING to FINISHED. onStop releases the queue's semaphore and removes any pending timeout.
 */
package com.elnoro.mds.internal.workqueue;

import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class QueueOperation<T> implements Runnable{
    /**
     * RUNNING_BUSY means protectedRun is still executing, RUNNING means it returned and completion
     * is awaited, and STOP_PENDING means completion came during protectedRun.
     */
    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING_BUSY = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_STOP_PENDING = 3;
    public static final int STATE_FINISHED = 4;

    private static final long DEFAULT_TIMEOUT_MS = 0; // 0 timeout == No timeout
    /**
     * Set by the queue before run; the getAndSet in releaseQueue releases each semaphore that was
     * set at most once.
     */
    private AtomicReference<Semaphore> queueBlockingSemaphore = new AtomicReference<>();
    private AtomicInteger state = new AtomicInteger(STATE_WAITING);
    private long timeout = DEFAULT_TIMEOUT_MS;
    private Handler timeoutHandler;
    private Object tag;

    public final void run() {
        if (!state.compareAndSet(STATE_WAITING, STATE_RUNNING_BUSY)) {
            // the operation was cancelled while waiting!
            releaseQueue();
            return;
        }

        if (timeout > 0) {
            // The timeout fires on the main looper and cancels through onError; a completion that
            // comes after it finds FINISHED and does nothing.
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    QueueOperation.this.cancel(new TimeoutException(
                            "Queue operation timed out"));
                }
            }, timeout);
        }

        try {
            protectedRun();
        } catch (Throwable e) {
            // A throw from protectedRun counts as an error, so the queue is still released.
            onError(e);
        }

        // task was completed or cancelled while running
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_RUNNING)) {
            // If the change to RUNNING succeeded, a later onCompleted or onError calls onStop
            // instead; only STOP_PENDING ends here.
            if (state.compareAndSet(STATE_STOP_PENDING, STATE_FINISHED)) {
                onStop();
            }
        }
    }

    public int getState() {
        return state.get();
    }

    public void cancel() {
        cancel(new OperationCanceledException("Queue operation cancelled"));
    }

    /**
     * Cancelling is an error with the given fault. A running operation stops and frees the queue;
     * a waiting one becomes FINISHED, and run then only releases the queue.
     */
    public void cancel(Throwable fault) {
        onError(fault);
    }

    public long getTimeout() { return timeout; }

    /**
     * Read once when run starts, so it must be set before the operation runs.
     */
    public void setTimeout(long timeout) { this.timeout = timeout; }

    public void setQueueBlockingSemaphore(@NonNull Semaphore queueBlockingSemaphore) {
        this.queueBlockingSemaphore.set(queueBlockingSemaphore);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    protected void protectedRun() throws Throwable{
    }

    /**
     * This base implementation ignores the value.
     */
    protected void onCompleted(@Nullable T value) {
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            } else if (state.compareAndSet(STATE_WAITING, STATE_FINISHED)) {
                // task was cancelled while waiting
                // onStop is NOT called as the job was never started
            }
        }
    }

    protected void onCompleted() {
        onCompleted(null);
    }

    /**
     * Same transitions as onCompleted; the fault is neither stored nor reported here.
     */
    protected void onError(@Nullable Throwable fault) {
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            } else if (state.compareAndSet(STATE_WAITING, STATE_FINISHED)) {
                // task was cancelled while waiting
                // onStop is NOT called as the job was never started
            }
        }
    }

    /**
     * An override that doesn't call this leaves the queue waiting for a permit.
     */
    protected void onStop() {
        releaseQueue();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    protected void releaseQueue(){
        Semaphore semaphore = queueBlockingSemaphore.getAndSet(null);
        if (semaphore != null) {
            semaphore.release();
        }
    }
}
