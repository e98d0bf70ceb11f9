// Stands in for the GMS Tasks Task as the clearcut writer reads it.
package tasks;

public interface TaskResult {
    boolean isSuccessful();

    Object getResult();
}
