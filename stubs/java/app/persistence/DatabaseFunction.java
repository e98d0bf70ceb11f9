// Stand-in for datatransport's SQLiteEventStore.Function.
package app.persistence;

public interface DatabaseFunction {
    Object apply(Object input);
}
