// Stands in for a library completion task.
package tasks;

public interface CompletionRunnable {
    void run();
}
