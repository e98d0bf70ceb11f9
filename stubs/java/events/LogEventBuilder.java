// Stands in for datatransport's scheduler work holder (event store and scheduler).
package events;

public final class LogEventBuilder {
    public Object store;
    public Object scheduler;
}
