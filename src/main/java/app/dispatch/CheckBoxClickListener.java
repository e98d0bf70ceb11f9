/*
 * Acts as a single callback object whose integer kind decides which job each interface method
 * performs, with owner, config and payload cast to whatever that job needs. The event-store jobs
 * form a flow: produce logs the request, builds a kind 1 instance, runs it through
 * EventStore.runInTransaction to write the event row, any payload chunks and metadata, and then
 * calls the transport's dispatch. Kind 2 turns a cursor back into StoredEvent objects, and the
 * default apply branch builds drop counts and storage metrics. placeOrder turns one OrderRequest
 * into each gateway's request and reshapes the reply into a shared msg1/output.ODNO form. The
 * other methods fetch chart or quote JSON and update the activity's views with search results,
 * order outcomes and update status.
 */
package app.dispatch;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.OrderOutcome;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PerformanceReport;
import com.jalrorio.mobile.model.PerformanceWindow;
import com.google.android.gms.internal.ads.cs;

import app.ui.AccountRunnable;
import app.ui.ActionClickListener;
import app.ui.StockLookupConsumer;
import app.ui.ThrowingSupplier;
import app.ui.ValueCallback;

import app.json.TradeUtils;
import app.market.BrokerErrorException;
import app.market.ContractFetcher;
import app.market.DbBrokerGateway;
import app.market.ExchangeRouter;
import app.market.KbBrokerGateway;
import app.market.KisBroker;
import app.market.KiwoomBroker;
import app.market.LsBrokerGateway;
import app.market.MarketDataException;
import app.market.SessionStore;
import app.order.recovery.TradingService;

import eventstore.DatabaseFunction;
import eventstore.EventStore;
import eventstore.StoreLimits;
import eventstore.StoredEvent;

import encoding.PayloadEncoding;
import encoding.Priority;
import eventbuilder.EventDataBuilder;
import guard.Producer;
import logevents.LogEventBuilder;
import metrics.DropGroup;
import metrics.DropReason;
import metrics.DroppedEvent;
import metrics.DroppedEventCounts;
import metrics.StorageInfo;
import metrics.StorageUsage;
import metrics.UploadState;
import priority.PriorityMapper;
import app.text.TextFormatter;
import transport.EventData;
import transport.PayloadBlob;
import transport.TransportContext;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// Shared callback object; the behaviour of each method is selected by kind.
public final class CheckBoxClickListener implements Producer, DatabaseFunction, ValueCallback, ThrowingSupplier, ContractFetcher {
    /**
     * Selects the branch inside each interface method: fetchJson uses 13 and a default, accept
     * uses 6 and a default, apply uses 1, 2 and a default, placeOrder uses 10, 11, 12, 15, 16 and
     * a default, and get uses 4, 5 and a default. showStatus and produce ignore it. Any kind not
     * listed for a method falls into that method's default branch, so an instance only works with
     * methods whose casts match its three objects.
     */
    public final int kind;
    /**
     * Untyped slots that each branch casts to its own types; a wrong combination of kind and
     * objects shows up as a ClassCastException only when the method runs, not at construction.
     */
    public final Object owner;
    public final Object config;
    public final Object payload;

    /**
     * Takes the objects in the order owner, config, payload; the second constructor below takes a
     * different order and puts kind last.
     */
    public CheckBoxClickListener(int kind, Object owner, Object config, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.config = config;
        this.payload = payload;
    }

    /**
     * Both branches request the same 60-unit time chart through getWithRetry and run
     * requireSuccess before returning, so a failed reply leaves through requireSuccess and never
     * reaches the caller as JSON. They differ only in how the start date and time are filled in.
     */
    @Override
    public final JSONObject fetchJson(String ticker) {
        switch (kind) {
            case 13:
            {
                KisBroker broker = (KisBroker) owner;
                AccountConfig account = (AccountConfig) config;
                // Kind 13 expects payload to be a date string that is already formatted, and
                // always asks from the fixed time 154500.
                LinkedHashMap<String, String> params = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", "F", "FID_INPUT_ISCD", ticker, "FID_HOUR_CLS_CODE", "60", "FID_PW_DATA_INCU_YN", "Y", "FID_FAKE_TICK_INCU_YN", "N", "FID_INPUT_DATE_1", (String) payload, "FID_INPUT_HOUR_1", "154500");
                JSONObject json = (JSONObject) broker.getWithRetry(account, account.baseUrl(), "/uapi/domestic-futureoption/v1/quotations/inquire-time-fuopchartprice", "FHKIF03020200", "", params, true).data;
                KisBroker.requireSuccess(json);
                return json;
            }
            default:
            {
                KisBroker broker = (KisBroker) owner;
                AccountConfig account = (AccountConfig) config;
                // The default kind expects payload to be a LocalDateTime. BASIC_ISO_DATE writes it
                // as eight digits with no separators, and HHmmss writes a 24-hour time, so half
                // past nine in the morning becomes 093000.
                LinkedHashMap<String, String> params = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", "F", "FID_INPUT_ISCD", ticker, "FID_HOUR_CLS_CODE", "60", "FID_PW_DATA_INCU_YN", "Y", "FID_FAKE_TICK_INCU_YN", "N", "FID_INPUT_DATE_1", ((LocalDateTime) payload).format(DateTimeFormatter.BASIC_ISO_DATE), "FID_INPUT_HOUR_1", ((LocalDateTime) payload).format(DateTimeFormatter.ofPattern("HHmmss")));
                JSONObject json = (JSONObject) broker.getWithRetry(account, account.baseUrl(), "/uapi/domestic-futureoption/v1/quotations/inquire-time-fuopchartprice", "FHKIF03020200", "", params, true).data;
                KisBroker.requireSuccess(json);
                return json;
            }
        }
    }

    @Override
    public final void accept(Object value) {
        // The owner is cast before the switch, so every kind handled here must carry a
        // MainActivity as owner.
        MainActivity mainActivity = (MainActivity) this.owner;
        switch (kind) {
            case 6:
            {
                LinearLayout list = (LinearLayout) config;
                StockLookupConsumer listener = (StockLookupConsumer) payload;
                // Kind 6 uses config as the result list container, payload as the listener handed
                // to each row's button, and value as the list of matching names.
                List<String> matches = (List) value;
                // Old rows are cleared first so that repeated searches replace the list instead of
                // adding to it.
                list.removeAllViews();
                // An empty list shows only the no-result text, and the loop below then adds
                // nothing.
                if (matches.isEmpty()) {
                    list.addView(mainActivity.createText("검색 결과 없음", 14.0f, mainActivity.mutedColor, 0));
                }
                // At most 50 buttons are built. With 73 matches, subList(0, 50) gives 50 rows and
                // the check below adds the hint asking for a longer query. Each row's
                // ActionClickListener of kind 8 carries the listener and its own match.
                for (String match : matches.subList(0, Math.min(50, matches.size()))) {
                    list.addView(mainActivity.createToolButton(match + "  +", new ActionClickListener(8, listener, match)), mainActivity.createFullWidthParams(8));
                }
                // The hint is added only when matches were cut off; exactly 50 matches show all
                // rows and no hint.
                if (matches.size() > 50) {
                    list.addView(mainActivity.createText("검색어를 더 입력하세요.", 13.0f, mainActivity.mutedColor, 0));
                }
                return;
            }
            default:
            {
                AccountConfig account = (AccountConfig) config;
                Runnable callback = (Runnable) payload;
                OrderOutcome result = (OrderOutcome) value;
                // The default kind shows the order outcome first, then schedules an account
                // refresh 1500 ms later on the main handler.
                mainActivity.showOrderResultDialog(result);
                mainActivity.mainHandler.postDelayed(new AccountRunnable(mainActivity, account, 1), 1500L);
                // The callback is optional and runs right away, before the delayed refresh fires.
                if (callback != null) {
                    callback.run();
                }
                return;
            }
        }
    }

    @Override
    public final Object apply(Object arg) {
        // Held in a local because both the storage check in kind 1 and the reason mapping for code
        // 2 in the default branch use CACHE_FULL.
        DropReason cacheFull = DropReason.CACHE_FULL;
        switch (kind) {
            case 1:
            {
                EventStore eventStore = (EventStore) owner;
                EventData event = (EventData) payload;
                PayloadBlob blob = event.payload;
                String transportName = event.transportName;
                TransportContext transportContext = (TransportContext) config;
                // Kind 1 is built by produce and given the transaction's database as arg, so every
                // insert below belongs to a single transaction.
                SQLiteDatabase database = (SQLiteDatabase) arg;
                Integer zero = 0;
                // Storage in use is page_count times page_size, read through openDatabase()
                // instead of the passed database. With 4096-byte pages and 250 pages that is
                // 1,024,000 bytes.
                long pageCount = eventStore.openDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long usedBytes = eventStore.openDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                StoreLimits limits = eventStore.limits;
                Long eventId;
                // Reaching or passing the limit drops this event. One CACHE_FULL drop is recorded
                // for its transport name and -1 is returned instead of a row id, and nothing is
                // inserted.
                if (usedBytes >= limits.maxStorageBytes) {
                    eventStore.recordDroppedEvent(1L, cacheFull, transportName);
                    eventId = -1L;
                } else {
                    // Events share one transport_contexts row per context. An existing row is
                    // reused, and otherwise a new row is created with next_request_ms set to 0.
                    Long existingContextId = EventStore.findContextId(database, transportContext);
                    long contextId;
                    if (existingContextId != null) {
                        contextId = existingContextId;
                    } else {
                        ContentValues contextValues = new ContentValues();
                        contextValues.put("backend_name", transportContext.backendName);
                        // The priority enum is stored as the integer from PriorityMapper, not as
                        // its name.
                        contextValues.put("priority", Integer.valueOf(PriorityMapper.toValue(transportContext.priority)));
                        contextValues.put("next_request_ms", zero);
                        byte[] extras = transportContext.extras;
                        if (extras != null) {
                            // Extras are written only when present, as Base64 text with flag 0
                            // (the library's DEFAULT mode), so the column stays null for contexts
                            // without extras.
                            contextValues.put("extras", Base64.encodeToString(extras, 0));
                        }
                        contextId = database.insert("transport_contexts", null, contextValues);
                    }
                    int maxBlobBytes = limits.maxBlobBytes;
                    byte[] bytes = blob.bytes;
                    // A payload is stored inline when its length is at most maxBlobBytes.
                    // Otherwise the events row gets an empty payload and the bytes go into
                    // event_payloads.
                    boolean inline = bytes.length <= maxBlobBytes;
                    ContentValues eventValues = new ContentValues();
                    eventValues.put("context_id", Long.valueOf(contextId));
                    eventValues.put("transport_name", transportName);
                    eventValues.put("timestamp_ms", Long.valueOf(event.eventMillis));
                    eventValues.put("uptime_ms", Long.valueOf(event.uptimeMillis));
                    eventValues.put("payload_encoding", blob.encoding.name);
                    eventValues.put("code", event.code);
                    eventValues.put("num_attempts", zero);
                    eventValues.put("inline", Boolean.valueOf(inline));
                    // The inline flag tells the reader in kind 2 whether to take column 5 directly
                    // or to reassemble chunks by event id.
                    eventValues.put("payload", inline ? bytes : new byte[0]);
                    long insertedId = database.insert("events", null, eventValues);
                    if (!inline) {
                        // Large payloads are stored in numbered chunks.
                        int chunkCount = (int) Math.ceil((double) bytes.length / maxBlobBytes);
                        for (int sequence = 1; sequence <= chunkCount; sequence++) {
                            byte[] chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobBytes, Math.min(sequence * maxBlobBytes, bytes.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(insertedId));
                            chunkValues.put("sequence_num", Integer.valueOf(sequence));
                            chunkValues.put("bytes", chunk);
                            database.insert("event_payloads", null, chunkValues);
                        }
                    }
                    // One event_metadata row is written per metadata entry, each keyed by the new
                    // event id, and an empty map writes none.
                    for (Iterator iterator = Collections.unmodifiableMap(event.metadata).entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        ContentValues metadataValues = new ContentValues();
                        metadataValues.put("event_id", Long.valueOf(insertedId));
                        metadataValues.put("name", (String) entry.getKey());
                        metadataValues.put("value", (String) entry.getValue());
                        database.insert("event_metadata", null, metadataValues);
                    }
                    // The row id from insert is returned boxed as a Long, the same type as the -1
                    // drop marker.
                    eventId = insertedId;
                }
                return eventId;
            }
            case 2:
            {
                EventStore eventStore = (EventStore) owner;
                ArrayList events = (ArrayList) payload;
                TransportContext transportContext = (TransportContext) config;
                // Kind 2 expects the cursor columns as 0 id, 1 transport name, 2 event time, 3
                // uptime, 4 encoding name, 5 inline payload, 6 nullable code and 7 the inline
                // flag. Each row becomes one StoredEvent tied to the TransportContext given as
                // config.
                Cursor cursor = (Cursor) arg;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    boolean inline = cursor.getInt(7) != 0;
                    EventDataBuilder builder = new EventDataBuilder();
                    builder.metadata = new HashMap<>();
                    String transportName = cursor.getString(1);
                    // When a row has no transport name, the text goes to cs.throwNullPointer and
                    // the loop ends with break. Events read before that row stay in the list.
                    if (transportName == null) {
                        cs.throwNullPointer("Null transportName");
                        break;
                    }
                    builder.transportName = transportName;
                    builder.eventMillis = cursor.getLong(2);
                    builder.uptimeMillis = cursor.getLong(3);
                    if (inline) {
                        String encodingName = cursor.getString(4);
                        // A null encoding name falls back to EventStore.DEFAULT_ENCODING. The
                        // non-inline branch applies the same rule.
                        PayloadEncoding encoding = encodingName == null ? EventStore.DEFAULT_ENCODING : new PayloadEncoding(encodingName);
                        byte[] blob = cursor.getBlob(5);
                        builder.payload = new PayloadBlob(encoding, blob);
                    } else {
                        String encodingName = cursor.getString(4);
                        PayloadEncoding encoding = encodingName == null ? EventStore.DEFAULT_ENCODING : new PayloadEncoding(encodingName);
                        // Chunks are fetched in sequence_num order, which is what lets the plain
                        // concatenation below rebuild the bytes in the order they were written.
                        Cursor chunkCursor = eventStore.openDatabase()
                                .query("event_payloads", new String[]{"bytes"}, "event_id = ?",
                                new String[]{String.valueOf(id)}, null, null, "sequence_num");
                        byte[] bytes;
                        try {
                            ArrayList chunks = new ArrayList<>();
                            int totalLength = 0;
                            while (chunkCursor.moveToNext()) {
                                byte[] chunk = chunkCursor.getBlob(0);
                                chunks.add(chunk);
                                totalLength += chunk.length;
                            }
                            // A first pass totals the chunk lengths and a second pass copies them
                            // into one array. Chunks of 1000, 1000 and 500 bytes give a 2500-byte
                            // array filled at offsets 0, 1000 and 2000.
                            bytes = new byte[totalLength];
                            int offset = 0;
                            for (int index = 0; index < chunks.size(); index++) {
                                byte[] chunk = (byte[]) chunks.get(index);
                                System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                                offset += chunk.length;
                            }
                        } finally {
                            // The chunk cursor is closed in finally, so a failure while reading
                            // chunks still releases it.
                            chunkCursor.close();
                        }
                        builder.payload = new PayloadBlob(encoding, bytes);
                    }
                    // The code column can be null, and then the builder's code is left unset
                    // instead of being read as 0.
                    if (!cursor.isNull(6)) {
                        builder.code = cursor.getInt(6);
                    }
                    EventData event = builder.build();
                    events.add(new StoredEvent(id, transportContext, event));
                }
                // Results go only into the payload list supplied by the caller; the return value
                // is always null.
                return null;
            }
            default:
            {
                EventStore eventStore = (EventStore) owner;
                HashMap map = (HashMap) config;
                LogEventBuilder logEventBuilder = (LogEventBuilder) payload;
                ArrayList dropGroups = (ArrayList) logEventBuilder.dropGroups;
                // The default kind expects each cursor row to hold a transport name, a numeric
                // drop reason and a count. It fills config, a map from transport name to
                // DroppedEvent lists, and payload, a LogEventBuilder whose drop group list is
                // extended in place.
                Cursor cursor = (Cursor) arg;
                while (cursor.moveToNext()) {
                    String transportName = cursor.getString(0);
                    int reasonCode = cursor.getInt(1);
                    DropReason reason = DropReason.REASON_UNKNOWN;
                    // Codes 1 to 6 map to specific reasons, and 2 reuses the CACHE_FULL local.
                    // Code 0 stays REASON_UNKNOWN without a log, while any other code also stays
                    // REASON_UNKNOWN but is logged at debug level.
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = DropReason.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            reason = cacheFull;
                        } else if (reasonCode == 3) {
                            reason = DropReason.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            reason = DropReason.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            reason = DropReason.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            reason = DropReason.SERVER_ERROR;
                        } else {
                            TradeUtils.logDebug("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", Integer.valueOf(reasonCode));
                        }
                    }
                    long count = cursor.getLong(2);
                    // Rows for the same transport name are collected into one list, so two rows
                    // for one name give one group holding two DroppedEvent entries, in cursor
                    // order.
                    if (!map.containsKey(transportName)) {
                        map.put(transportName, new ArrayList<>());
                    }
                    ((List) map.get(transportName)).add(new DroppedEvent(count, reason));
                }
                // One DropGroup is added per transport name. The names come from a HashMap, so the
                // order of the groups is not defined.
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    int defaultSize = DropGroup.DEFAULT_SIZE;
                    new ArrayList<>();
                    String key = (String) entry.getKey();
                    List droppedEvents = Collections.unmodifiableList((List) entry.getValue());
                    dropGroups.add(new DropGroup(droppedEvents, key));
                }
                long now = eventStore.clock.now();
                SQLiteDatabase database = eventStore.openDatabase();
                database.beginTransaction();
                UploadState uploadState;
                try {
                    // The last metrics upload time is read in its own transaction and paired with
                    // the current clock time into UploadState.
                    Cursor stateCursor = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        // The result of moveToNext is not checked, so global_log_event_state must
                        // already hold a row for getLong to read.
                        stateCursor.moveToNext();
                        long lastUploadMillis = stateCursor.getLong(0);
                        uploadState = new UploadState(lastUploadMillis, now);
                    } finally {
                        stateCursor.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                logEventBuilder.uploadState = uploadState;
                // Storage use is measured with the same page_count times page_size product as in
                // kind 1, but the reported capacity is StoreLimits.DEFAULT.maxStorageBytes.
                long pageCount = eventStore.openDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long usedBytes = eventStore.openDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                long maxBytes = StoreLimits.DEFAULT.maxStorageBytes;
                StorageUsage usage = new StorageUsage(usedBytes, maxBytes);
                logEventBuilder.storageInfo = new StorageInfo(usage);
                // The session id is taken from the store's supplier each time this runs. All four
                // parts are then copied from the builder into the returned DroppedEventCounts.
                logEventBuilder.sessionId = (String) eventStore.sessionIdSupplier.get();
                return new DroppedEventCounts((UploadState) logEventBuilder.uploadState, Collections.unmodifiableList(dropGroups), (StorageInfo) logEventBuilder.storageInfo, (String) logEventBuilder.sessionId);
            }
        }
    }

    /**
     * Unlike the switching methods, this one always treats owner as a MainActivity, config as the
     * status TextView and payload as a Button array.
     */
    public final void showStatus(String status, boolean busy) {
        MainActivity mainActivity = (MainActivity) this.owner;
        TextView textView = (TextView) this.config;
        Button[] buttons = (Button[]) this.payload;
        textView.setText(status);
        // The colour is chosen by text content: either of the first two markers gives upColor,
        // otherwise the third marker gives accentColor2, and any other text gives mutedColor. The
        // first test wins when several markers appear.
        textView.setTextColor(status.contains("실패") || status.contains("확인해") ? mainActivity.upColor : status.contains("최신") ? mainActivity.accentColor2 : mainActivity.mutedColor);
        View view = buttons[0];
        // Only slot 0 of the array is used, and it may be null, so the status text can update
        // before the button exists. While busy the button is disabled and shows the in-progress
        // label.
        if (view != null) {
            view.setEnabled(!busy);
            buttons[0].setText(busy ? "확인 중" : "업데이트 확인");
        }
    }

    /**
     * Owner must be an EventDispatcher, config the TransportContext and payload the EventData.
     */
    @Override
    public final Object produce() {
        EventDispatcher dispatcher = (EventDispatcher) this.owner;
        TransportContext transportContext = (TransportContext) this.config;
        EventData event = (EventData) this.payload;
        EventStore eventStore = dispatcher.store;
        Priority priority = transportContext.priority;
        String transportName = event.transportName;
        String backendName = transportContext.backendName;
        // The tag works out to TRuntime.SQLiteEventStore, and level 3 is the debug level, so the
        // message appears only when debug logging is enabled for that tag.
        String tag = "TRuntime.".concat("SQLiteEventStore");
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Storing event with priority=" + priority + ", name=" + transportName + " for destination " + backendName);
        }
        // Storing happens before dispatch. The new kind 1 instance goes through the four-argument
        // constructor, whose order puts the event second and the context third, and the store
        // passes it the transaction's database as apply's argument.
        eventStore.runInTransaction(new CheckBoxClickListener(eventStore, event, transportContext, 1));
        // Dispatch is asked for even when the store dropped the event for space, because the
        // result of the insert is not looked at here.
        dispatcher.transport.dispatch(transportContext, 1, false);
        return null;
    }

    /**
     * Every branch first calls order.validationError(), where an empty string means the order is
     * valid. A non-empty message is passed to cs.v and the method goes on to return null.
     */
    public final JSONObject placeOrder() throws IOException, InterruptedException, NoSuchAlgorithmException, BrokerErrorException, MarketDataException, JSONException {
        switch (kind) {
            case 10:
            {
                DbBrokerGateway gateway = (DbBrokerGateway) owner;
                AccountConfig account = (AccountConfig) config;
                OrderRequest order = (OrderRequest) payload;
                // Kind 10 checks the account with requireDbAccount before looking at the order, so
                // a wrong account type stops the call before validation.
                DbBrokerGateway.requireDbAccount(account);
                String error = order.validationError();
                JSONObject result;
                if (error.isEmpty()) {
                    // The ticker has its prefix removed by stripAPrefix. Market orders send price
                    // 0 and pattern 03, limit orders send the price and pattern 00, and the side
                    // code is 2 for buy and 1 for sell.
                    JSONObject input = new JSONObject().put("IsuNo", DbBrokerGateway.stripAPrefix(order.ticker))
                            .put("OrdQty", order.quantity).put("OrdPrc", order.marketOrder ? 0L : order.price)
                            .put("BnsTpCode", order.side == OrderRequest.Side.BUY ? "2" : "1")
                            .put("OrdprcPtnCode", order.marketOrder ? "03" : "00").put("OrdCndiTpCode", "1")
                            .put("MgntrnCode", "000").put("TrchNo", 0).put("LoanDt", "00000000");
                    JSONObject response = gateway.callApi(account, "/api/v1/trading/kr-stock/order",
                            new JSONObject().put("In", input), null);
                    // When the reply has no Out object, ODNO is an empty string. When Out exists
                    // but has no OrdNo, opt gives null and String.valueOf turns it into the text
                    // null.
                    JSONObject output = response.optJSONObject("Out");
                    // The reply is reshaped into the msg1 and output.ODNO form, with a default
                    // accepted message when rsp_msg is missing. No rt_cd is added here.
                    result = new JSONObject().put("msg1", response.optString("rsp_msg", "주문 접수"))
                            .put("output", new JSONObject()
                            .put("ODNO", output == null ? "" : String.valueOf(output.opt("OrdNo"))));
                } else {
                    cs.v(error);
                    result = null;
                }
                return result;
            }
            case 11:
            {
                KbBrokerGateway gateway = (KbBrokerGateway) owner;
                AccountConfig account = (AccountConfig) config;
                OrderRequest order = (OrderRequest) payload;
                KbBrokerGateway.requireRealAccount(account);
                String error = order.validationError();
                JSONObject result;
                if (error.isEmpty()) {
                    OrderRequest.Exchange exchange = order.exchange;
                    // The route code is K for KRX, N for NXT and S for any other exchange, sent as
                    // sor_ordr_ccd.
                    String routeCode = exchange == OrderRequest.Exchange.KRX ? "K"
                            : exchange == OrderRequest.Exchange.NXT ? "N" : "S";
                    JSONObject base = new JSONObject().put("mkt_tm_clsf", "1");
                    OrderRequest.Side side = order.side;
                    OrderRequest.Side buy = OrderRequest.Side.BUY;
                    JSONObject body = base.put("ordr_jb_clsf", side == buy ? "2" : "1").put("s_clsf", "1")
                            .put("is_cd", KbBrokerGateway.toShortSymbolCode(order.ticker)).put("ordr_q", String.valueOf(order.quantity))
                            .put("ordr_uprc", order.marketOrder ? "" : String.valueOf(order.price))
                            .put("ordr_ccd", order.marketOrder ? "03" : "00").put("crdt_typ_cd", "00").put("ln_dt", "")
                            .put("crct_clsf", "").put("orgn_ordr_no", "").put("gtc_ccd", "").put("ordr_mng_no", "")
                            .put("spclz_ordr_ccd", "").put("acct_cd", "").put("sor_ordr_ccd", routeCode)
                            .put("stpd_prc", "");
                    // Buy and sell go to different endpoints, ssam1802 for buy and ssam1801 for
                    // sell. Both carry the same body, in which only ordr_jb_clsf differs (2 or 1).
                    JSONObject response = gateway.sendRequest(account, order.side == buy ? "/api/v1/ssam1802" : "/api/v1/ssam1801",
                            body);
                    JSONObject dataBody = response.optJSONObject("dataBody");
                    // When the reply wraps its fields in dataBody, that inner object is searched
                    // instead, so both wrapped and flat replies supply msg1 and ODNO.
                    if (dataBody != null) {
                        response = dataBody;
                    }
                    result = new JSONObject().put("msg1", KbBrokerGateway.findFirstString(response, "o_msg", "msg", "message"))
                            .put("output", new JSONObject().put("ODNO", KbBrokerGateway.findFirstString(response, "ordr_no")));
                } else {
                    cs.v(error);
                    result = null;
                }
                return result;
            }
            case 12:
            {
                KisBroker kisBroker = (KisBroker) owner;
                AccountConfig account = (AccountConfig) config;
                OrderRequest order = (OrderRequest) payload;
                KisBroker.requireAccount(account);
                String error = order.validationError();
                if (error.isEmpty()) {
                    // Before building the body, kind 12 asks ExchangeRouter whether the current
                    // session allows this exchange. Any non-empty reason is thrown as a
                    // BrokerErrorException with false as its second argument.
                    String orderBlockReason = ExchangeRouter.orderBlockReason(account, order.exchange, KoreaMarketSession.current());
                    if (!orderBlockReason.isEmpty()) {
                        throw new BrokerErrorException(orderBlockReason, false);
                    }
                    // The exchange actually sent comes from resolveExchange and can differ from
                    // the one on the order.
                    OrderRequest.Exchange exchange = ExchangeRouter.resolveExchange(account, order.exchange);
                    boolean real = account.isReal();
                    OrderRequest.Side side = order.side;
                    // The transaction id depends on two choices: real accounts use the TTTC ids
                    // and other accounts the VTTC ids, with 0012U for buy and 0011U for sell.
                    String trId = real ? side == OrderRequest.Side.BUY ? "TTTC0012U" : "TTTC0011U"
                            : side == OrderRequest.Side.BUY ? "VTTC0012U" : "VTTC0011U";
                    JSONObject body = new JSONObject();
                    body.put("CANO", account.accountNumber);
                    body.put("ACNT_PRDT_CD", account.productCode);
                    body.put("PDNO", order.ticker);
                    KoreaMarketSession.Phase phase = KoreaMarketSession.current();
                    String sellType = "01";
                    String orderDivision;
                    // During the BOTH_AFTER phase on KRX, orders are sent only for real accounts
                    // of the KIS broker and only at a limit price, with division 41. Other
                    // accounts and market orders throw BrokerErrorException.
                    if (phase == KoreaMarketSession.Phase.BOTH_AFTER && exchange == OrderRequest.Exchange.KRX) {
                        if (!account.isReal() || account.broker != AccountConfig.Broker.KIS) {
                            throw new BrokerErrorException("한국투자증권 모의투자의 KRX 애프터마켓 주문은 지원 여부가 확인되지 않았습니다.", false);
                        }
                        if (order.marketOrder) {
                            throw new BrokerErrorException("KRX 애프터마켓은 지정가 주문만 전송합니다.", false);
                        }
                        orderDivision = "41";
                    } else {
                        // Outside that case the division is 01 for market and 00 for limit. Market
                        // orders send a unit price of 0.
                        orderDivision = order.marketOrder ? "01" : "00";
                    }
                    body.put("ORD_DVSN", orderDivision);
                    body.put("ORD_QTY", String.valueOf(order.quantity));
                    body.put("ORD_UNPR", order.marketOrder ? "0" : String.valueOf(order.price));
                    body.put("EXCG_ID_DVSN_CD", exchange.name());
                    // SLL_TYPE is 01 only for sells and blank for every other side.
                    body.put("SLL_TYPE", order.side != OrderRequest.Side.SELL ? "" : sellType);
                    body.put("CNDT_PRIC", "");
                    JSONObject json = (JSONObject) kisBroker.postJson(account, "/uapi/domestic-stock/v1/trading/order-cash", trId, body).data;
                    KisBroker.requireSuccess(json);
                    JSONObject output = json.optJSONObject("output");
                    // The response is returned only when rt_cd is "0" and ODNO (or odno) is
                    // non-blank. Any other response throws through cs.x.
                    if ("0".equals(json.optString("rt_cd", "")) && output != null
                            && !output.optString("ODNO", output.optString("odno", "")).trim().isEmpty()) {
                        return json;
                    }
                    cs.x("주문 접수번호가 없는 응답 · 증권사 주문 확인 필요");
                } else {
                    cs.v(error);
                }
                return null;
            }
            case 15:
            {
                KiwoomBroker broker = (KiwoomBroker) owner;
                AccountConfig account = (AccountConfig) config;
                OrderRequest order = (OrderRequest) payload;
                String error = order.validationError();
                JSONObject result;
                if (error.isEmpty()) {
                    // Kind 15 sends kt10000 for buy and kt10001 for sell. The exchange name comes
                    // from KoreaMarketSession.resolve, and trde_tp is 3 with a blank price for
                    // market orders or 0 with the price for limit orders.
                    JSONObject response = broker.request(account, "/api/dostk/ordr",
                            order.side == OrderRequest.Side.BUY ? "kt10000" : "kt10001",
                            new JSONObject().put("dmst_stex_tp", KoreaMarketSession.resolve(order.exchange).name())
                            .put("stk_cd", order.ticker).put("ord_qty", String.valueOf(order.quantity))
                            .put("trde_tp", order.marketOrder ? "3" : "0")
                            .put("ord_uv", order.marketOrder ? "" : String.valueOf(order.price)).put("cond_uv", ""));
                    // This branch always writes rt_cd 0 into its result. An empty ord_no gives an
                    // empty ODNO.
                    result = new JSONObject().put("rt_cd", "0")
                            .put("msg1", response.optString("return_msg", "주문 접수"))
                            .put("output", new JSONObject().put("ODNO", response.optString("ord_no", "")));
                } else {
                    cs.v(error);
                    result = null;
                }
                return result;
            }
            case 16:
            {
                LsBrokerGateway gateway = (LsBrokerGateway) owner;
                AccountConfig account = (AccountConfig) config;
                OrderRequest order = (OrderRequest) payload;
                LsBrokerGateway.requireLs(account);
                String error = order.validationError();
                JSONObject result;
                if (error.isEmpty()) {
                    JSONObject base = new JSONObject();
                    String ticker = order.ticker;
                    // The ticker gets an A prefix when it lacks one, so 123456 is sent as A123456,
                    // while A123456 is sent unchanged.
                    JSONObject input = base.put("IsuNo",
                            ticker == null || !ticker.startsWith("A") ? TextFormatter.concat("A", ticker) : ticker)
                            .put("OrdQty", order.quantity).put("OrdPrc", order.marketOrder ? 0L : order.price)
                            .put("BnsTpCode", order.side == OrderRequest.Side.BUY ? "2" : "1")
                            .put("OrdprcPtnCode", order.marketOrder ? "03" : "00").put("MgntrnCode", "000")
                            .put("LoanDt", "").put("OrdCndiTpCode", "0");
                    JSONObject response = gateway.tr(account, "/stock/order", "CSPAT00601",
                            new JSONObject().put("CSPAT00601InBlock1", input), null);
                    // The order number is read from CSPAT00601OutBlock2. When that block is
                    // missing ODNO is empty, and when the block has no OrdNo it becomes the text
                    // null.
                    JSONObject output = response.optJSONObject("CSPAT00601OutBlock2");
                    result = new JSONObject().put("msg1", response.optString("rsp_msg", "주문 접수"))
                            .put("output", new JSONObject()
                            .put("ODNO", output != null ? String.valueOf(output.opt("OrdNo")) : ""));
                } else {
                    cs.v(error);
                    result = null;
                }
                return result;
            }
            default:
            {
                SessionStore sessionStore = (SessionStore) owner;
                AccountConfig account = (AccountConfig) config;
                OrderRequest order = (OrderRequest) payload;
                SessionStore.requireSessionAccount(account);
                String error = order.validationError();
                JSONObject result;
                if (error.isEmpty()) {
                    // A fresh random UUID is used as clientOrderId on every call, so calling this
                    // twice for the same order sends two different ids.
                    JSONObject body = new JSONObject().put("symbol", order.ticker)
                            .put("side", order.side == OrderRequest.Side.BUY ? "BUY" : "SELL")
                            .put("orderType", order.marketOrder ? "MARKET" : "LIMIT")
                            .put("quantity", String.valueOf(order.quantity))
                            .put("clientOrderId", UUID.randomUUID().toString());
                    // Price is added only for limit orders; market orders leave the field out.
                    if (!order.marketOrder) {
                        body.put("price", String.valueOf(order.price));
                    }
                    // The order is POSTed through sendJson. ODNO comes from orderId or id inside
                    // the extracted order result, and msg1 falls back to the default accepted text
                    // when both message fields are empty.
                    JSONObject response = sessionStore.sendJson(account, "/api/v1/orders", "POST", "", body, true);
                    String orderId = SessionStore.firstNonEmpty(SessionStore.extractOrderResult(response), "orderId", "id");
                    result = new JSONObject().put("rt_cd", "0")
                            .put("msg1",
                            SessionStore.firstNonEmpty(response, "message", "statusMessage").isEmpty() ? "주문 접수"
                            : SessionStore.firstNonEmpty(response, "message", "statusMessage"))
                            .put("output", new JSONObject().put("ODNO", orderId));
                } else {
                    cs.v(error);
                    result = null;
                }
                return result;
            }
        }
    }

    /**
     * Kinds 4 and 5 lock on the shared TradingService, so their broker and performance calls do
     * not overlap other code that locks the same object.
     */
    @Override
    public final Object get() throws Exception {
        switch (kind) {
            case 4:
            {
                MainActivity mainActivity = (MainActivity) owner;
                AccountConfig account = (AccountConfig) config;
                LocalDate date = (LocalDate) payload;
                TradingService repository = mainActivity.repository;
                int count;
                synchronized (repository) {
                    AccountConfig current = repository.configStore.loadConfig();
                    // The config loaded now must still be a valid real account of the KB broker
                    // with the same accountKey as the account captured by this instance. This
                    // stops a count from running against an account changed after the request was
                    // made.
                    if (current.broker != AccountConfig.Broker.KB || !current.isReal() || !current.isValid()
                            || !TradingService.accountKey(current).equals(TradingService.accountKey(account))) {
                        throw new IllegalStateException("현재 연결된 KB 실전계좌를 확인하세요.");
                    }
                    // The count is returned boxed as an Integer.
                    count = repository.broker.getUnexecutedCount(current, date);
                }
                return count;
            }
            case 5:
            {
                MainActivity mainActivity = (MainActivity) owner;
                PerformanceReport.Period period = (PerformanceReport.Period) config;
                PerformanceWindow performanceWindow = (PerformanceWindow) payload;
                TradingService repository = mainActivity.repository;
                // The window ends are turned into text and parsed back with LocalDate.parse, which
                // only works if their toString gives ISO dates.
                String from = performanceWindow.from.toString();
                String to = performanceWindow.to.toString();
                int result;
                synchronized (repository) {
                    try {
                        result = repository.calculatePerformance(period, LocalDate.parse(from), LocalDate.parse(to));
                    } catch (Exception e) {
                        repository.logError(e);
                        result = -1;
                    }
                }
                return result;
            }
            default:
            {
                MainActivity mainActivity = (MainActivity) this.owner;
                String[] selected = (String[]) config;
                EditText editText = (EditText) payload;
                // A non-empty first element of selected takes priority, and the typed text is used
                // only when it is empty. The array lets the caller change the choice after this
                // object is built.
                String query = selected[0].isEmpty() ? editText.getText().toString() : selected[0];
                String resolveTicker = mainActivity.repository.resolveTicker(query);
                JSONObject fetchQuoteForTicker = mainActivity.repository.fetchQuoteForTicker(resolveTicker);
                // The resolved ticker is added to the quote under avs_resolved_ticker, so callers
                // can see which symbol the query matched.
                fetchQuoteForTicker.put("avs_resolved_ticker", resolveTicker);
                return fetchQuoteForTicker;
            }
        }
    }

    /**
     * Used by produce to build the kind 1 insert job. The order here is store, event, context,
     * kind, which puts the event in payload and the context in config, the same slots the kind 1
     * branch reads.
     */
    public CheckBoxClickListener(EventStore eventStore, Object payload, TransportContext transportContext, int kind) {
        this.kind = kind;
        this.owner = eventStore;
        this.payload = payload;
        this.config = transportContext;
    }
}
