// Stands in for datatransport's SQLiteEventStore (its database and clock).
package store;

import android.database.sqlite.SQLiteDatabase;

public final class EventStore {
    public interface Clock {
        long getTime();
    }

    public SQLiteDatabase database;
    public Clock clock = System::currentTimeMillis;

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
