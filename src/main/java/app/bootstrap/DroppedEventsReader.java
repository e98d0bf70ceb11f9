/*
 * Runs one of two store jobs, chosen by type. Type 0 reads every row of log_event_dropped (source,
 * reason, count) inside a transaction. It folds them through EventStore.withCursor and a
 * CheckBoxClickListener of kind 3, using a fresh LogEventBuilder and summary map, into a
 * DroppedEventCounts result. Any other type removes events older than the store's TTL through
 * ExpiryCleanupTask and returns the Integer that task yields.
 */
package app.bootstrap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.LogEventBuilder;
import app.dispatch.CheckBoxClickListener;
import app.logging.DroppedEventCounts;
import app.persistence.EventStore;
import app.persistence.ExpiryCleanupTask;
import app.sync.Producer;

import java.util.ArrayList;
import java.util.HashMap;

public final class DroppedEventsReader implements Producer {
    public final int type;
    public final EventStore store;

    public DroppedEventsReader(EventStore store, int type) {
        this.type = type;
        this.store = store;
    }

    @Override
    public final Object produce() {
        return switch (type) {
            case 0 -> {
                EventStore eventStore = this.store;
                int defaultCount = DroppedEventCounts.defaultCount;
                LogEventBuilder builder = new LogEventBuilder(17);
                builder.timeWindow = null;
                builder.entries = new ArrayList<>();
                builder.totals = null;
                builder.namespace = "";
                HashMap summary = new HashMap();
                SQLiteDatabase database = eventStore.getDatabase();
                database.beginTransaction();
                try {
                    String[] args = new String[0];
                    Cursor cursor = database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", args);
                    DroppedEventCounts counts = (DroppedEventCounts) EventStore.withCursor(cursor, new CheckBoxClickListener(3, eventStore, summary, builder));
                    // Success is marked only after the cursor has been folded, so an exception
                    // during folding rolls the read transaction back.
                    database.setTransactionSuccessful();
                    yield counts;
                } finally {
                    database.endTransaction();
                }
            }
            default -> {
                // The cutoff is now minus eventTtlMs: with now at 10000000 and a TTL of 7000000,
                // the cutoff passed on is 3000000.
                long cutoff = this.store.clock.currentTime() - this.store.limits.eventTtlMs;
                Integer deleted = (Integer) this.store.inTransaction(new ExpiryCleanupTask(this.store, cutoff, 0));
                yield deleted;
            }
        };
    }
}
