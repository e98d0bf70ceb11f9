/*
 * Wraps a task submitted to SerialExecutor so it runs only if the executor is still open and its
 * generation has not changed since submission. While the task runs, the executor records this
 * thread as worker so interruptWorker can reach it. Afterwards, whether the task ran or was
 * skipped, worker and running are reset.
 */
package app.alarm;

/**
 * 경쟁 대기열에 들어간 동안 취소되었는지 다시 판정하는 작업 종결부.
 */
public final class GuardedTask implements Runnable {
    public final SerialExecutor owner;
    public final long generation;
    public final Runnable task;

    public GuardedTask(SerialExecutor owner, long generation, Runnable task) {
        this.owner = owner;
        this.generation = generation;
        this.task = task;
    }

    @Override
    public void run() {
        SerialExecutor serialOwner = owner;
        long currentGeneration = generation;
        Runnable currentTask = task;
        try {
            synchronized (serialOwner) {
                if (serialOwner.closed || currentGeneration != serialOwner.generation) {
                    return;
                }
                serialOwner.worker = Thread.currentThread();
            }
            currentTask.run();
        } finally {
            synchronized (serialOwner) {
                serialOwner.worker = null;
                serialOwner.running = false;
            }
        }
    }
}
