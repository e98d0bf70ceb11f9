// Stands in for the GMS Tasks Continuation.
package tasks;

public interface TaskRunner {
    Object runTask(TaskResult task);
}
