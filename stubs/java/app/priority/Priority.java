// Stands in for the datatransport event Priority.
package app.priority;

public enum Priority {
    DEFAULT, VERY_LOW, HIGHEST
}
