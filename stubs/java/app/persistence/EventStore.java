// Stand-in for datatransport's SQLiteEventStore (stores nothing).
package app.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.DropReason;
import app.sync.Producer;
import app.transport.TransportContext;

public class EventStore {
    public final Clock clock = new Clock();
    public final StoreLimits limits = new StoreLimits();

    public static String toIdList(Iterable events) {
        // Ignores the events; datatransport joins their ids into a parenthesized list.
        return "()";
    }

    public static Long getTransportContextId(SQLiteDatabase database, TransportContext context) {
        return null;
    }

    public static Object withCursor(Cursor cursor, Object function) {
        cursor.close();
        return null;
    }

    public SQLiteDatabase getDatabase() {
        return SQLiteDatabase.create(null);
    }

    public void recordLogEventDropped(long count, DropReason reason, String transportName) {
    }

    public Object inTransaction(Object function) {
        // Never runs the function, unlike datatransport, which runs it inside a transaction.
        return null;
    }

    public Object runCriticalSection(Producer section) {
        return section.produce();
    }

    public static final class Clock {
        public long currentTime() {
            return System.currentTimeMillis();
        }
    }

    public java.util.ArrayList<StoredEvent> loadEvents(SQLiteDatabase database, TransportContext context, int limit) {
        return new java.util.ArrayList<>();
    }
}
