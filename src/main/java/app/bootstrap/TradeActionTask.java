/*
 * Bundles unrelated callbacks behind one object. Each method casts target and input, and where a
 * method switches, kind picks the branch, so callers must pair kind with matching target and input
 * types or a ClassCastException follows. The methods fetch a price quote, show a result dialog or
 * start a manual sell dialog, load stored events with metadata, delete events or record
 * invalid-payload drops, and post a billing result to the main thread. They also run three trading
 * actions under the TradingService monitor: manual order submission, switching to manual operation
 * before a sell, and order plan execution.
 */
package app.bootstrap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OperationControlPolicy;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.OrderOutcome;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PlanExecutionPolicy;
import com.jalrorio.mobile.model.Position;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.consent_sdk.d;

import app.api.ApiResponse;
import app.billing.BillingManager;
import app.dispatch.ActionRunnable;
import app.eventdata.EventDataBuilder;
import app.logging.DropReason;
import app.market.BrokerErrorException;
import app.market.ContractFetcher;
import app.market.KisBroker;
import app.market.OrderSupport;
import app.market.TradingException;
import app.order.recovery.AlwaysTrueCondition;
import app.order.recovery.PreparationException;
import app.order.recovery.TradingService;
import app.persistence.DatabaseFunction;
import app.persistence.EventMetadata;
import app.persistence.EventStore;
import app.persistence.StoreLimits;
import app.persistence.StoredEvent;
import app.priority.Priority;
import app.sync.Producer;
import app.transport.TransportContext;
import app.ui.ThrowingSupplier;
import app.ui.ValueCallback;

import billing.override.g_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public final class TradeActionTask implements Producer, DatabaseFunction, ValueCallback, ThrowingSupplier, ContractFetcher {
    public final int kind;
    public final Object target;
    public final Object input;

    public TradeActionTask(int kind, Object target, Object input) {
        this.kind = kind;
        this.target = target;
        this.input = input;
    }

    /**
     * Ignores kind and expects a KisBroker target and an AccountConfig input. It calls
     * getWithRetry on the account's base URL with FID_COND_MRKT_DIV_CODE set to F and
     * FID_INPUT_ISCD set to the ticker. It takes the response data as a JSONObject and lets
     * requireSuccess reject an unsuccessful reply before returning it.
     */
    @Override
    public JSONObject fetchJson(String ticker) {
        KisBroker broker = (KisBroker) target;
        AccountConfig account = (AccountConfig) input;
        LinkedHashMap params = KisBroker.mapOf("FID_COND_MRKT_DIV_CODE", "F", "FID_INPUT_ISCD", ticker);
        JSONObject response = (JSONObject) broker.getWithRetry(account, account.baseUrl(), "/uapi/domestic-futureoption/v1/quotations/inquire-price", "FHMIF10000000", "", params, true).data;
        KisBroker.requireSuccess(response);
        return response;
    }

    /**
     * Kind 3 expects a LocalDate input and an Integer value; it shows a dialog with that date and
     * the unfilled count, stating that only an inquiry ran. Every other kind expects a Button
     * input and a Position value; it shows a toast that manual operation is on and opens a sell
     * order dialog for that position with the button.
     */
    @Override
    public void accept(Object kbUnfilled) {
        switch (kind) {
            case 3 -> {
                LocalDate anchor = (LocalDate) input;
                Integer result = (Integer) kbUnfilled;
                MainActivity activity = (MainActivity) target;
                activity.createThemedDialog()
                        .setTitle("KB 미체결 조회")
                        .setMessage(anchor + " 주문 기준 · 미체결 " + result + "건\n조회만 수행했습니다. 주문·취소는 전송하지 않았습니다.")
                        .setPositiveButton("확인", null)
                        .show();
            }
            default -> {
                Button button = (Button) input;
                Position position = (Position) kbUnfilled;
                MainActivity activity = (MainActivity) target;
                activity.showToast("수동 운용으로 전환했습니다.");
                activity.showOrderDialog(position, OrderRequest.Side.SELL, button);
            }
        }
    }

    /**
     * Ignores kind; the target is the EventStore, the input is the TransportContext and the
     * argument is the open database. It returns up to loadBatchSize stored events, first for the
     * context itself and then topped up from the same backend and extras at each other priority.
     * Each event comes back with its event_metadata rows attached.
     */
    @Override
    public Object apply(Object obj) {
        EventStore store = (EventStore) target;
        TransportContext transportContext = (TransportContext) input;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        StoreLimits storeLimits = store.limits;
        ArrayList events = store.loadEvents(database, transportContext, storeLimits.loadBatchSize);
        for (Priority priority : Priority.values()) {
            if (priority == transportContext.priority) {
                continue;
            }
            // Each other priority may only fill what is left. With loadBatchSize 200 and 150
            // events loaded, the next priority is asked for at most 50, and a full batch ends the
            // loop.
            int size = storeLimits.loadBatchSize - events.size();
            if (size <= 0) {
                break;
            }
            ApiResponse builder = TransportContext.builder();
            builder.setBackendName(transportContext.backendName);
            if (priority == null) {
                cs.throwNullPointer("Null priority");
                return null;
            }
            builder.priority = priority;
            builder.extras = transportContext.extras;
            TransportContext otherContext = builder.build();
            events.addAll(store.loadEvents(database, otherContext, size));
        }
        HashMap hashMap = new HashMap();
        // Builds the id filter inline; for example, ids 4 and 9 give event_id IN (4,9).
        StringBuilder append = new StringBuilder().append("event_id IN ").append('(');
        for (int i = 0; i < events.size(); i++) {
            append.append(((StoredEvent) events.get(i)).id);
            if (i < events.size() - 1) {
                append.append(',');
            }
        }
        append.append(')');
        Cursor query = database.query("event_metadata", new String[]{"event_id", "name", "value"}, append.toString(), null, null, null, null);
        try {
            while (query.moveToNext()) {
                long eventId = query.getLong(0);
                // Metadata rows are grouped per event id, with the long boxed to Long for put, get
                // and the containsKey lookup below.
                Set set = (Set) hashMap.get(eventId);
                if (set == null) {
                    set = new HashSet();
                    hashMap.put(eventId, set);
                }
                set.add(new EventMetadata(query.getString(1), query.getString(2)));
            }
        } finally {
            query.close();
        }
        ListIterator listIterator = events.listIterator();
        while (listIterator.hasNext()) {
            StoredEvent storedEvent = (StoredEvent) listIterator.next();
            long id = storedEvent.id;
            if (hashMap.containsKey(id)) {
                EventDataBuilder metadataBuilder = storedEvent.event.toBuilder();
                for (EventMetadata eventMetadata : (Set<EventMetadata>) hashMap.get(id)) {
                    metadataBuilder.addMetadata(eventMetadata.name, eventMetadata.value);
                }
                // set replaces the event in place, so the batch keeps its order and events without
                // metadata stay as loaded.
                listIterator.set(new StoredEvent(id, storedEvent.transportContext, metadataBuilder.build()));
            }
        }
        return events;
    }

    /**
     * Posts an ActionRunnable of kind 8, carrying the billing manager, the g_2 input and this
     * billing result, to run on the main thread.
     */
    public void dispatch(billing.override.d billingResult) {
        ((BillingManager) target).runOnMainThread(new ActionRunnable(8, (BillingManager) target, (g_2) input, billingResult));
    }

    /**
     * Kind 0 deletes the given events by id and skips the statement when the iterable is empty; it
     * opens no transaction of its own. Other kinds read a map of name to Integer count and record
     * each entry as an INVALID_PAYLOD drop on the EventStore cast from deps.i.
     */
    @Override
    public Object produce() {
        switch (kind) {
            case 0 -> {
                d dependencies = (d) target;
                Iterable iterable = (Iterable) input;
                EventStore eventStore = (EventStore) dependencies.c;
                if (iterable.iterator().hasNext()) {
                    String query = "DELETE FROM events WHERE _id in ".concat(EventStore.toIdList(iterable));
                    SQLiteDatabase database = eventStore.getDatabase();
                    database.compileStatement(query).execute();
                }
                return null;
            }
            default -> {
                d dependencies = (d) this.target;
                HashMap hashMap = (HashMap) this.input;
                for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                    EventStore eventStore = (EventStore) dependencies.i;
                    long count = ((Integer) entry.getValue()).intValue();
                    String str = (String) entry.getKey();
                    eventStore.recordLogEventDropped(count, DropReason.INVALID_PAYLOD, str);
                }
                return null;
            }
        }
    }

    /**
     * Runs one of three trading actions, chosen by kind, each while holding the TradingService
     * monitor. Kind 4 submits a manual order. Kind 5 switches to manual operation and returns the
     * held position to sell. Other kinds execute an order plan item.
     */
    @Override
    public Object get() throws JSONException, InterruptedException, NoSuchAlgorithmException, PreparationException, TradingException, IOException, BrokerErrorException {
        switch (kind) {
            case 4 -> {
                OrderRequest orderRequest = (OrderRequest) this.input;
                MainActivity mainActivity = (MainActivity) this.target;
                TradingService tradingService = mainActivity.repository;
                OrderOutcome orderOutcome;

                // The checks run in a fixed order before prepareOrder: the operation mode must
                // allow manual trades, then the request's own validation, then account
                // restrictions. An empty string means no error, and any failure throws before
                // preparation or submission.
                synchronized(tradingService) {
                    if (!OperationControlPolicy.isManualTradeEnabled(tradingService.currentOperationMode())) {
                        throw new IllegalStateException("수동주문은 수동 운용에서만 사용할 수 있습니다.");
                    }

                    String errorMessage = orderRequest.validationError();
                    if (!errorMessage.isEmpty()) {
                        throw new IllegalArgumentException(errorMessage);
                    }

                    AccountConfig account = tradingService.configStore.loadConfig();
                    errorMessage = TradingService.orderRestrictionError(account, orderRequest);
                    if (!errorMessage.isEmpty()) {
                        throw new IllegalStateException(errorMessage);
                    }

                    tradingService.prepareOrder(orderRequest);
                    // Only buys refresh the account after preparation; sells go straight to
                    // submission.
                    if (orderRequest.side == OrderRequest.Side.BUY) {
                        tradingService.refreshAccount();
                    }

                    String label = orderRequest.side == OrderRequest.Side.SELL ? "사용자 직접 매도" : "";
                    AlwaysTrueCondition alwaysTruePool = new AlwaysTrueCondition(1);

                    // Re-entering the tradingService monitor is harmless because Java monitors are
                    // reentrant. Here the locks are taken as tradingService then
                    // OrderSupport.LOCK, and code taking them in the opposite order could
                    // deadlock.
                    synchronized(tradingService) {
                        synchronized(OrderSupport.LOCK) {
                            orderOutcome = tradingService.submitOrder(orderRequest, "수동", label, "", alwaysTruePool);
                        }
                    }
                }

                return orderOutcome;
            }
            case 5 -> {
                Position position = (Position) this.input;
                MainActivity mainActivity = (MainActivity) this.target;
                TradingService tradingService = mainActivity.repository;

                String tickerFilter = position.ticker;

                synchronized(tradingService) {
                    String trimmed;
                    if (tickerFilter == null) {
                        trimmed = "";
                    } else {
                        trimmed = tickerFilter.trim();
                    }

                    // After trimming, the code must be six characters (a digit followed by five
                    // digits or capital letters) or exactly seven digits. For example, 123456 and
                    // 1A2B3C pass, 12345 fails, and a null ticker becomes empty and fails.
                    if (!trimmed.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
                        throw new IllegalArgumentException("매도할 종목코드를 확인하세요.");
                    }

                    // Auto trading is switched off, MANUAL is saved and waiting orders are
                    // cancelled before the later checks run. A failure below therefore still
                    // leaves manual operation on with those plans cancelled, as the sync error
                    // message states.
                    tradingService.setAutoTradeEnabled(false);
                    tradingService.saveOperationMode(OperationMode.MANUAL, tradingService.getTradingHorizon());
                    int pendingBuyPlans = tradingService.database.cancelWaitingOrders();
                    // Stores the override time in epoch milliseconds; the detail records the
                    // cancelled count, so two cancelled plans appear as 2건.
                    tradingService.database.putState("manual_sell_override_at", String.valueOf(System.currentTimeMillis()));
                    tradingService.database.putState("manual_sell_override_detail", "수동운용 전환 · 미전송 주문계획 " + pendingBuyPlans + "건 취소");

                    AccountConfig config = tradingService.configStore.loadConfig();
                    // Only non-virtual accounts sync open orders with the broker; any sync failure
                    // is rethrown wrapped in IllegalStateException.
                    if (!config.isVirtual()) {
                        try {
                            tradingService.syncOpenOrders();
                        } catch (Exception exception) {
                            throw new IllegalStateException("자동운용은 중지됐지만 증권사 미체결 내역을 확인하지 못했습니다. 증권사 앱에서 미체결 주문을 확인한 뒤 다시 시도하세요.", exception);
                        }
                    }

                    Iterator<Position> positions = tradingService.refreshAccount().positions.iterator();

                    Position held;
                    // Takes the first refreshed position whose ticker equals the trimmed code, or
                    // null when none matches.
                    while(true) {
                        if (!positions.hasNext()) {
                            held = null;
                            break;
                        }

                        held = positions.next();
                        if (trimmed.equals(held.ticker)) {
                            break;
                        }
                    }

                    // A matching position with zero or negative quantity is rejected the same way
                    // as a missing one.
                    if (held == null || held.quantity <= 0L) {
                        throw new IllegalStateException("최신 계좌에서 매도 가능한 보유수량을 확인하지 못했습니다.");
                    }

                    // Today's date is taken in the Asia/Seoul zone in ISO yyyy-MM-dd form. For
                    // non-virtual accounts, an open 매도 execution with the same account key, ticker
                    // and date blocks the sell.
                    String today = LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.ISO_LOCAL_DATE);
                    if (!config.isVirtual() && tradingService.database.hasOpenExecution(TradingService.accountKey(config), trimmed, "매도", today)) {
                        throw new IllegalStateException("동일 종목의 미체결 매도 주문이 있습니다. 증권사 앱에서 확인·취소한 뒤 다시 시도하세요.");
                    }

                    return held;
                }
            }
            default -> {
                OrderPlanItem orderPlanItem = (OrderPlanItem) this.input;
                MainActivity mainActivity = (MainActivity) this.target;
                // isBuy is read before locking and checked again inside the lock. Buys must also
                // be executable and run with the 주문계획·사용자시장가 label and a true flag. Other items
                // run with the 주문계획 label and false, with no executable check here.
                boolean buy = PlanExecutionPolicy.isBuy(orderPlanItem);
                TradingService tradingService = mainActivity.repository;
                OrderOutcome orderOutcome;
                if (buy) {
                    synchronized (tradingService) {
                        if (!PlanExecutionPolicy.isBuy(orderPlanItem)) {
                            throw new IllegalArgumentException("매수 주문계획만 시장가 매수로 실행할 수 있습니다.");
                        }

                        if (!orderPlanItem.executable()) {
                            throw new IllegalStateException("아직 실행 조건이 충족되지 않은 매수 주문계획입니다.");
                        }

                        orderOutcome = tradingService.executePlan(orderPlanItem, "주문계획·사용자시장가", true, new AlwaysTrueCondition(1));
                    }
                } else {
                    synchronized (tradingService) {
                        orderOutcome = tradingService.executePlan(orderPlanItem, "주문계획", false, new AlwaysTrueCondition(1));
                    }
                }
                return orderOutcome;
            }
        }
    }
}
