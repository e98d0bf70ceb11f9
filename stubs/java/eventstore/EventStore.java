// Stand-in for datatransport's SQLiteEventStore (stores nothing).
package eventstore;

public class EventStore {
    public Object execute(Object function) {
        return null;
    }
    public static final encoding.PayloadEncoding DEFAULT_ENCODING = new encoding.PayloadEncoding("proto");
    public final StoreLimits limits = StoreLimits.DEFAULT;
    public final Clock clock = System::currentTimeMillis;
    public final java.util.function.Supplier<String> sessionIdSupplier = () -> "";

    public interface Clock {
        long now();
    }

    public android.database.sqlite.SQLiteDatabase openDatabase() {
        return null;
    }

    /**
     * Returns null without calling the function, unlike SQLiteEventStore, which applies it inside
     * a database transaction.
     */
    public Object runInTransaction(DatabaseFunction function) {
        return null;
    }

    public void recordDroppedEvent(long count, metrics.DropReason reason, String transportName) {
    }

    public static Long findContextId(android.database.sqlite.SQLiteDatabase database, transport.TransportContext context) {
        return null;
    }
}
