/*
 * Bundles three unrelated callbacks that share one count and two untyped slots, target and
 * payload, whose expected types depend on which interface method runs. As a database function it
 * inserts or increments a drop counter keyed by log source and reason. As a producer it hands an
 * expiry cleanup to an event store. As a throwing supplier it saves account settings, seeds the
 * account when it has no records, loads a snapshot and refreshes market data. Each instance must
 * be built with the types that the called method casts to, or a ClassCastException follows.
 */
package app.bootstrap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;

import app.order.recovery.TradingService;
import app.ui.ThrowingSupplier;
import ads.util.AdUtils;
import eventstore.DatabaseFunction;
import eventstore.EventStore;
import eventstore.ExpiryCleanupTask;
import events.DropReason;
import producer.Producer;
import transport.TransportContext;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public final class BootstrapTask implements Producer, DatabaseFunction, ThrowingSupplier {
    public final Object target;
    public final Object payload;
    /**
     * Used as the amount added to the stored drop count, as an offset added to the current time,
     * or as the account time limit, depending on the method.
     */
    public final long eventCount;

    public BootstrapTask(long count, Object target, Object payload) {
        this.target = target;
        this.payload = payload;
        this.eventCount = count;
    }

    @Override
    public Object apply(Object input) {
        boolean alreadyRecorded = false;
        String[] selectionArgs = new String[2];
        String logSource = (String) this.target;
        selectionArgs[0] = logSource;
        DropReason dropReason = (DropReason) this.payload;
        SQLiteDatabase database = (SQLiteDatabase) input;
        int i = dropReason.code;
        selectionArgs[1] = Integer.toString(i);
        // Only existence matters here: the query selects a constant, so a non-zero cursor count
        // means a row for this source and reason is already present.
        Cursor cursor = database.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", selectionArgs);
        try {
            if (cursor.getCount() > 0) {
                alreadyRecorded = true;
            }
        } finally {
            // Closed in finally so the cursor is released even if the count check throws.
            cursor.close();
        }
        // Insert a new drop counter row, or add to the existing one
        if (!alreadyRecorded) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("log_source", logSource);
            contentValues.put("reason", Integer.valueOf(i));
            contentValues.put("events_dropped_count", Long.valueOf(this.eventCount));
            database.insert("log_event_dropped", null, contentValues);
        } else {
            // Adds eventCount to the stored value in place, so an existing count of 3 with an
            // eventCount of 5 becomes 8.
            database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + " + this.eventCount + " WHERE log_source = ? AND reason = ?", new String[]{logSource, Integer.toString(i)});
        }
        return null;
    }

    @Override
    public Object enqueueEvent() {
        com.google.android.gms.internal.consent_sdk.d owner = (com.google.android.gms.internal.consent_sdk.d) this.target;
        TransportContext transportContext = (TransportContext) this.payload;
        EventStore eventStore = (EventStore) owner.c;
        // The expiry is an absolute value: the owner's currentTime() plus eventCount, so 1000 plus
        // 500 gives 1500.
        long expiry = ((AdUtils) owner.g).currentTime() + this.eventCount;
        eventStore.execute(new ExpiryCleanupTask(expiry, transportContext));
        return null;
    }

    @Override
    public Object get() throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        MainActivity startOffFront = (MainActivity) this.target;
        AccountConfig settings = (AccountConfig) this.payload;
        // Settings are saved before the record check, so they are stored even when no
        // initialization follows.
        startOffFront.repository.saveAccountConfig(settings);
        
        TradingService repo = startOffFront.repository;
        // Initialization runs only when no records come back for the current time, so a second
        // call on a seeded account skips it.
        if (repo.getRecords(System.currentTimeMillis()).isEmpty()) {
            long timeLimit = this.eventCount;
            // Use the default amount when no positive value was given
            if (timeLimit <= 0) timeLimit = 100000000;
            startOffFront.repository.initializeAccount(timeLimit);
        }
        
        // Loaded before the market calls, so a market failure below still leaves a snapshot to
        // return.
        AccountSnapshot collection = startOffFront.repository.loadSnapshot();
        
        try {
            startOffFront.repository.refreshMarket(true);
            startOffFront.repository.syncMarket();
        } catch(Exception e) {
            // Market failures are stored as state under a fixed key instead of being thrown, and a
            // null exception message is replaced by a fixed fallback text.
            startOffFront.repository.putState("virtual_market_bootstrap_error", e.getMessage() == null ? "\uc2dc\uc7a5\uc815\ubcf4 \uc870\ud68c \uc2e4\ud328" : e.getMessage());
        }
        
        return collection;
    }
}
