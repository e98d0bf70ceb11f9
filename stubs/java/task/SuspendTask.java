// Stand-in for a DataStore clean-up task.
package task;

public interface SuspendTask {
    void run();
}
