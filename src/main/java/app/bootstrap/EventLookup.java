/*
 * Answers one of two questions about a transport context, chosen by type, against the EventStore
 * cast from deps.c. Type 0 returns a Boolean telling whether at least one event row belongs to the
 * context, checked inside a transaction. Any other type passes a TradeActionTask of kind 2 for the
 * context to inTransaction and returns the result as an Iterable. That task's apply loads a batch
 * of events with their metadata.
 */
package app.bootstrap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.internal.consent_sdk.d;

import app.persistence.EventStore;
import app.sync.Producer;
import app.transport.TransportContext;

public final class EventLookup implements Producer {
    public final int type;
    public final d deps;
    public final TransportContext transportContext;

    public EventLookup(d dependencies, TransportContext transportContext, int type) {
        this.type = type;
        this.deps = dependencies;
        this.transportContext = transportContext;
    }

    @Override
    public final Object produce() {
        return switch (type) {
            case 0 -> {
                TransportContext transportContext = this.transportContext;
                EventStore eventStore = (EventStore) this.deps.c;
                SQLiteDatabase database = eventStore.getDatabase();
                database.beginTransaction();
                try {
                    Long contextId = EventStore.getTransportContextId(database, transportContext);
                    Boolean found;
                    // A context with no stored id cannot own events, so false is returned without
                    // querying the events table.
                    if (contextId == null) {
                        found = Boolean.FALSE;
                    } else {
                        SQLiteDatabase readable = eventStore.getDatabase();
                        String[] args = new String[]{contextId.toString()};
                        // SELECT 1 with LIMIT 1 stops at the first match because only existence
                        // matters; moveToNext is true exactly when a row came back.
                        Cursor cursor = readable.rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", args);
                        try {
                            found = cursor.moveToNext();
                        } finally {
                            cursor.close();
                        }
                    }
                    database.setTransactionSuccessful();
                    yield found;
                } finally {
                    database.endTransaction();
                }
            }
            default -> {
                EventStore eventStore2 = (EventStore) this.deps.c;
                yield (Iterable) eventStore2.inTransaction(new TradeActionTask(2, eventStore2, this.transportContext));
            }
        };
    }
}
