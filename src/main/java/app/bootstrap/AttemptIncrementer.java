/*
 * Counts one more attempt for a batch of stored events. It then deletes every event that has
 * reached 16 attempts, whether or not it was in the batch, after recording one MAX_RETRIES_REACHED
 * drop count per transport name. The increment, count and delete run in one SQLite transaction on
 * the EventStore cast from deps.c. Expiry cleanup for the transport context then runs in a
 * separate transaction, so it also runs when the batch is empty.
 */
package app.bootstrap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.internal.consent_sdk.d;

import ads.util.AdUtils;
import app.logging.DropReason;
import app.persistence.EventStore;
import app.persistence.ExpiryCleanupTask;
import app.sync.Producer;
import app.transport.TransportContext;

public final class AttemptIncrementer implements Producer {
    public final d deps;
    public final Iterable events;
    public final TransportContext transportContext;
    public final long delta;

    public AttemptIncrementer(d dependencies, Iterable iterable, TransportContext transportContext, long delta) {
        this.deps = dependencies;
        this.events = iterable;
        this.transportContext = transportContext;
        this.delta = delta;
    }

    @Override
    public final Object produce() {
        d deps = this.deps;
        EventStore eventStore = (EventStore) deps.c;
        Iterable events = this.events;
        if (events.iterator().hasNext()) {
            String query = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in ".concat(EventStore.toIdList(events));
            SQLiteDatabase database = eventStore.getDatabase();
            database.beginTransaction();
            try {
                database.compileStatement(query).execute();
                // The count must come before the DELETE below and use the same threshold of 16.
                // For example, four rows of one transport at 16 attempts produce one drop record
                // with count 4.
                Cursor rawQueryWithFactory = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                try {
                    while (rawQueryWithFactory.moveToNext()) {
                        int i = rawQueryWithFactory.getInt(0);
                        String string = rawQueryWithFactory.getString(1);
                        eventStore.recordLogEventDropped(i, DropReason.MAX_RETRIES_REACHED, string);
                    }
                } finally {
                    rawQueryWithFactory.close();
                }
                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        // The cleanup time is the clock plus delta: a clock at 1000 with delta 500 passes 1500 to
        // ExpiryCleanupTask.
        long currentTime = ((AdUtils) deps.g).currentTime() + this.delta;
        eventStore.inTransaction(new ExpiryCleanupTask(currentTime, this.transportContext));
        return null;
    }
}
