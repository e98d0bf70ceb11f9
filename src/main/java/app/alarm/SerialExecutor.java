/*
 * Runs at most one task at a time on a single named thread, and rejects rather than queues a
 * submission made while a task is pending or running. Its public fields are shared with
 * GuardedTask under this object's monitor. submit sets running and the wrapper clears it. Bumping
 * generation through interruptWorker or close makes an already queued wrapper skip its task.
 */
package app.alarm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class SerialExecutor implements AutoCloseable {
    public final ExecutorService executor;
    public boolean closed;
    public boolean running;
    public long generation;
    public Thread worker;

    public SerialExecutor(String threadName) {
        executor = Executors.newSingleThreadExecutor(
                new NamedThreadFactory(threadName));
    }

    public synchronized void interruptWorker() {
        generation++;
        Thread currentWorker = worker;
        if (currentWorker != null) {
            currentWorker.interrupt();
        }
    }

    public synchronized boolean submit(Runnable task) {
        if (closed || running) {
            return false;
        }
        running = true;
        long submittedGeneration = generation;
        try {
            executor.execute(
                    new GuardedTask(this, submittedGeneration, task));
            return true;
        } catch (RejectedExecutionException ignored) {
            // Reset on rejection so that later submits are not refused forever.
            running = false;
            return false;
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        interruptWorker();
        executor.shutdownNow();
    }
}
