/*
 * Exercises WorkQueueImpl with operations that log their run and their error. A non-failing
 * operation stays running until the test calls onCompleted, so the test decides when the next one
 * may start. The tests check strict one-at-a-time order, cancelling queued work by tag, that a
 * throw from protectedRun finishes the operation and frees the queue, and that onDestroy refuses
 * new work and lets the queue's threads end.
 */
package com.elnoro.mds.internal.workqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorkQueueTest {

    /**
     * Written by the queue's thread and read by the test thread, which is why it is a
     * copy-on-write list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    /** Logs its run and its error; it completes only when told, or fails in protectedRun. */
    private class Operation extends QueueOperation<Void> {
        private final String name;
        private final boolean failing;

        Operation(String name, boolean failing) {
            this.name = name;
            this.failing = failing;
        }

        @Override
        protected void protectedRun() {
            log.add(name + " run");
            if (failing) {
                throw new IllegalStateException();
            }
        }

        @Override
        protected void onError(Throwable fault) {
            // Logs the fault's simple class name, for example "tagged OperationCanceledException"
            // for a cancel, then passes the fault to the base handling, which the tests show
            // leaves the operation finished.
            log.add(name + " " + fault.getClass().getSimpleName());
            super.onError(fault);
        }
    }

    /**
     * Polls for up to 10 s until at least as many entries as expected exist, then waits another 50
     * ms so that an unexpected extra entry also shows up. The log must then match exactly, in
     * order.
     */
    private void awaitLog(String... entries) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (log.size() < entries.length && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(50);
        assertEquals(Arrays.asList(entries), log);
    }

    @Test
    public void operationsRunOneAtATimeInOrder() throws InterruptedException {
        WorkQueue queue = new WorkQueueImpl();
        Operation first = new Operation("first", false);
        Operation second = new Operation("second", false);
        queue.add(first);
        queue.add(second);
        // Only first has run, because second waits while first is running.
        awaitLog("first run");
        assertEquals(QueueOperation.STATE_RUNNING, first.getState());
        // Completing first is the only thing that lets second start.
        first.onCompleted();
        awaitLog("first run", "second run");
        assertEquals(QueueOperation.STATE_FINISHED, first.getState());
    }

    @Test
    public void cancelByTagEndsQueuedOperationsUnrun() throws InterruptedException {
        WorkQueue queue = new WorkQueueImpl();
        Operation running = new Operation("running", false);
        Operation tagged = new Operation("tagged", false);
        Operation other = new Operation("other", false);
        tagged.setTag("tag");
        other.setTag("other tag");
        queue.add(running);
        queue.add(tagged);
        queue.add(other);
        awaitLog("running run");
        // tagged is cancelled while it is still queued, so it ends with OperationCanceledException
        // and never logs a run. other carries a different tag and still runs after it.
        queue.cancel("tag");
        running.onCompleted();
        awaitLog("running run", "tagged OperationCanceledException", "other run");
        assertEquals(QueueOperation.STATE_FINISHED, tagged.getState());
    }

    @Test
    public void aFailureInProtectedRunEndsTheOperationAndFreesTheQueue() throws InterruptedException {
        WorkQueue queue = new WorkQueueImpl();
        Operation failing = new Operation("failing", true);
        queue.add(failing);
        queue.add(new Operation("next", false));
        // No onCompleted call is needed here: the throw alone finishes the failing operation and
        // lets next start.
        awaitLog("failing run", "failing IllegalStateException", "next run");
        assertEquals(QueueOperation.STATE_FINISHED, failing.getState());
    }

    @Test
    public void aDestroyedQueueRefusesOperationsAndEndsItsThread() throws InterruptedException {
        // Taking a snapshot before and after construction leaves, after removeAll, the threads
        // that appeared while the queue was built.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        WorkQueue queue = new WorkQueueImpl();
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeAll(before);
        Thread.sleep(50);
        queue.onDestroy();
        // After onDestroy, add throws IllegalStateException instead of queueing the operation.
        assertThrows(IllegalStateException.class, () -> queue.add(new Operation("late", false)));
        for (Thread thread : threads) {
            // Each thread that appeared with the queue must end within 5 s of onDestroy.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }
}
