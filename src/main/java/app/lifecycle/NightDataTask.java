/*
 * Gathers several unrelated jobs behind one class. The int kind picks a branch of produce, and
 * each method casts the Object source to a different type, so an instance works only with the
 * methods that match what it was built with. produce does SQLite upkeep for queued events, and
 * parse turns intraday futures rows into one quote. visit collects markup text, and send posts a
 * gzip JSON batch and maps the reply to a status result. The two fetch methods download stock
 * listings and quotes, and failures in parse are rethrown unchanged through sneakyThrow.
 */
package app.lifecycle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import app.json.TradeUtils;
import app.market.ContractMapper;
import app.market.ContractUnavailableException;
import app.market.MarketSnapshotService;
import app.market.MarketZones;

import com.jalrorio.mobile.model.NightFuturesContract;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.NightQuoteDisplayPolicy;
import com.google.android.gms.internal.ads.v7;
import com.google.android.gms.internal.consent_sdk.d;
import com.google.android.gms.internal.play_billing.ListingMaster;

import app.profile.MultiCallbackAdapter;
import backend.TransportProcessor;
import builders.ApiResponse;
import encoding.EncoderConfig;
import encoding.JsonWriterContext;
import errors.EncodingFailure;
import events.LogEventBuilder;
import listeners.DoneListener;
import listeners.EndListener;
import markup.DataSegment;
import markup.MarkupNode;
import markup.RawSegment;
import markup.TextSegment;
import priority.PriorityCodes;
import requests.BatchRequest;
import requests.UploadResponse;
import store.EventStore;
import sync.Producer;
import tasks.CompletionRunnable;
import transport.TransportContext;
import traversal.NodeCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NightDataTask implements Producer, NodeCallback, DoneListener, EndListener, ContractMapper {
    /**
     * Only produce reads this: 1 selects the dropped-event cleanup, and any other value selects
     * the context rescheduling.
     */
    public final int kind;
    /**
     * Each method casts this to its own type: CompletionRunnable, LogEventBuilder, d, LocalDate,
     * StringBuilder, TransportProcessor, ListingMaster or String. A mismatch fails with
     * ClassCastException.
     */
    public final Object source;

    public NightDataTask(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * onDone and onEnd both just run the source as a CompletionRunnable, so one instance can serve
     * either listener.
     */
    @Override
    public final void onDone() {
        ((CompletionRunnable) this.source).run();
    }

    /**
     * Always returns null; its work is the side effect on the event store.
     */
    @Override
    public final Object produce() {
        switch (this.kind) {
            // Kind 0, and any kind other than 1, lands here, and the source supplies both the
            // store to read and the scheduler to call.
            default:
                LogEventBuilder logEventBuilder = (LogEventBuilder) this.source;
                SQLiteDatabase database = ((EventStore) logEventBuilder.store).getDatabase();
                database.beginTransaction();
                ArrayList arrayList;
                try {
                    // The join with events keeps only contexts that still have at least one event,
                    // and distinct collapses the duplicate rows a context gets per event.
                    Cursor rawQuery = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
                    try {
                        arrayList = new ArrayList();
                        while (rawQuery.moveToNext()) {
                            ApiResponse contextBuilder = TransportContext.builder();
                            contextBuilder.setName(rawQuery.getString(1));
                            // Priority is stored as an int code and mapped back through
                            // PriorityCodes.
                            contextBuilder.qualifier = PriorityCodes.fromCode(rawQuery.getInt(2));
                            String string = rawQuery.getString(3);
                            // Extras are stored as Base64 text, and a null column stays a null
                            // payload rather than an empty array.
                            contextBuilder.payload = string == null ? null : Base64.decode(string, 0);
                            arrayList.add(contextBuilder.build());
                        }
                    } finally {
                        // Closed in finally, so a failing row conversion cannot leak the cursor
                        // before the transaction ends.
                        rawQuery.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Scheduling runs after the transaction has ended, so the database is not held
                // while each context is handed to the scheduler with 1 and false.
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    TransportContext transportContext = (TransportContext) it.next();
                    ((ApiResponse) logEventBuilder.scheduler).schedule(transportContext, 1, false);
                }
                return null;
            // Both statements share one transaction, so the dropped-event table is emptied only if
            // the upload time is also recorded.
            case 1:
                d dependencies = (d) this.source;
                EventStore eventStore = (EventStore) dependencies.i;
                SQLiteDatabase storeDatabase = eventStore.getDatabase();
                storeDatabase.beginTransaction();
                try {
                    storeDatabase.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The clock value is concatenated straight into the SQL as a number, so a
                    // reading of 1000 gives SET last_metrics_upload_ms=1000.
                    storeDatabase.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.clock.getTime()).execute();
                    storeDatabase.setTransactionSuccessful();
                    // Returning inside try still runs the finally, which commits because the
                    // transaction was marked successful just above.
                    return null;
                } finally {
                    storeDatabase.endTransaction();
                }
        }
    }

    /**
     * Each row is filtered and keyed by its local date-time in the Seoul zone, which keeps the
     * rows sorted. The result is one quote whose price comes from the latest row and whose series
     * holds all accepted prices in time order.
     */
    @Override
    public final Object parse(String outputSymbol, JSONObject response) {
        try {
            int i;
            // Rows dated after this day are dropped, and rows on the day itself are kept.
            LocalDate maxDate = (LocalDate) this.source;
            long currentTimeMillis = System.currentTimeMillis();
            ZoneId zoneId = MarketZones.SEOUL_ZONE;
            JSONObject header = response.optJSONObject("output1");
            // A missing output1 or code yields an empty string, which skips the contract check
            // below.
            String returnedCode = (header != null ? header.optString("futs_shrn_iscd", "") : "").trim();
            // A different code is still accepted when both map to the same non-empty
            // kospi200RestCode. Otherwise the response belongs to another contract and parsing
            // stops.
            if (!returnedCode.isEmpty() && !outputSymbol.equalsIgnoreCase(returnedCode)) {
                String restCode = NightFuturesContract.kospi200RestCode(outputSymbol);
                if (restCode.isEmpty() || !restCode.equals(NightFuturesContract.kospi200RestCode(returnedCode))) {
                    throw new Exception("선물 분봉 월물 불일치");
                }
            }
            JSONArray rows = response.optJSONArray("output2");
            TreeMap treeMap = new TreeMap();
            if (rows != null) {
                // Each row is parsed on its own, and any exception from a bad date, time or price
                // drops only that row.
                for (i = 0; i < rows.length(); ++i) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row != null) {
                        try {
                            LocalDate parse = LocalDate.parse(row.optString("stck_bsop_date", ""), DateTimeFormatter.BASIC_ISO_DATE);
                            String hhIdEx = row.optString("stck_cntg_hour", "").trim();
                            // Four-digit times lack seconds, so "1545" becomes "154500" before
                            // parsing with HHmmss.
                            if (hhIdEx.length() == 4) {
                                hhIdEx = hhIdEx + "00";
                            }
                            LocalTime parse1 = LocalTime.parse(hhIdEx, DateTimeFormatter.ofPattern("HHmmss"));
                            // Thousands separators are removed first, so "1,234.5" parses as
                            // 1234.5. An empty field throws, which skips the row.
                            double parseDouble = Double.parseDouble(row.optString("futs_prpr", "").replace(",", ""));
                            long version = parse.atTime(parse1).atZone(zoneId).toInstant().toEpochMilli();
                            // A row survives only if it is not after maxDate, has a finite
                            // positive price and passes NightQuoteDisplayPolicy.usable for its
                            // epoch time against the current time.
                            if (!parse.isAfter(maxDate) && Double.isFinite(parseDouble) && parseDouble > 0.0 &&
                                    NightQuoteDisplayPolicy.usable(version, currentTimeMillis)) {
                                // Rows with the same date and time overwrite each other, so the
                                // later row in the array wins.
                                treeMap.put(parse.atTime(parse1), Double.valueOf(parseDouble));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // An empty result throws ContractUnavailableException with the raw row count appended,
            // or a missing marker when output2 is absent.
            if (treeMap.isEmpty()) {
                StringBuilder sd = new StringBuilder("최근 7일 내 날짜 확인된 선물 분봉 없음 · 응답 행 ");
                sd.append(rows == null ? "누락" : rows.length());
                String message = sd.toString();
                throw new ContractUnavailableException(message);
            }

            // Get the last value
            Map.Entry<LocalDateTime, Double> lastEntry = treeMap.lastEntry();
            // TreeMap orders by LocalDateTime, so the last entry is the newest bar whatever order
            // the rows arrived in.
            LocalDateTime lastTime = lastEntry.getKey();
            long tmp = lastTime.atZone(zoneId).toInstant().toEpochMilli();

            // Combine all values
            StringBuilder sb2 = new StringBuilder();
            Iterator<Double> combineIterator = treeMap.values().iterator();
            while (combineIterator.hasNext()) {
                double asd = combineIterator.next();
                // Prices are joined with commas and no spaces using Double.toString, so 350.0 and
                // 350.5 give "350.0,350.5".
                if (sb2.length() > 0) {
                    sb2.append(',');
                }
                sb2.append(asd);
            }

            // Create quote
            return new NightMarketSnapshot.Quote("kospi200", "코스피200 주간선물 최근시세", lastEntry.getValue(),
                    Double.NaN, tmp, "", sb2.toString());
        } catch (Throwable thrown) {
            // Any failure, including checked exceptions, leaves as the original throwable instead
            // of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onEnd() {
        ((CompletionRunnable) this.source).run();
    }

    /**
     * Appends only the text of text, data and raw segments to the source builder. Other nodes add
     * nothing, and depth plays no part.
     */
    @Override
    public void visit(MarkupNode node, int depth) {
        StringBuilder sb = (StringBuilder) this.source;
        if (node instanceof TextSegment) {
            sb.append(((TextSegment) node).getText());
        } else if (node instanceof DataSegment) {
            sb.append(((DataSegment) node).getText());
        } else if (node instanceof RawSegment) {
            sb.append(((RawSegment) node).getText());
        }
    }

    /**
     * Posts the batch as gzip-compressed JSON and returns a v7 built from three values: the status
     * code, a redirect URL or null, and a wait time. The wait time is nonzero only when a 200 body
     * supplies it.
     */
    public v7 send(ApiResponse httpRequest) throws IOException {
        TransportProcessor client = (TransportProcessor) this.source;
        URL url = (URL) httpRequest.url;
        String requestTag = "TRuntime.".concat("CctTransportBackend");
        if (Log.isLoggable(requestTag, 4)) {
            Log.i(requestTag, String.format("Making request to: %s", url));
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the
        // processor.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(client.readTimeout);
        conn.setDoOutput(true);
        // Redirects are not followed, so 301, 302 and 307 reach the status check below with their
        // Location header.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        conn.setRequestProperty("Content-Encoding", "gzip");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        // The key header is sent only when the request's qualifier holds a non-null string.
        String apiKey = (String) httpRequest.qualifier;
        if (apiKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", apiKey);
        }

        // Closing the gzip stream on exit writes its trailer. The writer's buffered output must be
        // flushed before that, since out itself is never closed.
        try (OutputStream outputStream = conn.getOutputStream();
             OutputStream gzipStream = new GZIPOutputStream(outputStream)) {
            MultiCallbackAdapter pref = client.adapter;
            BatchRequest batch = (BatchRequest) httpRequest.payload;
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(gzipStream));
            EncoderConfig config = (EncoderConfig) pref.target;
            JsonWriterContext writer = new JsonWriterContext(out, config.objectEncoders, config.valueEncoders,
                    config.fallbackEncoder, config.ignoreNullValues);

            writer.write(batch);
            writer.finish();
            writer.jsonWriter.flush();
        } catch (ConnectException | UnknownHostException openFailure) {
            // ConnectException and UnknownHostException are IOExceptions, so they need their own
            // clause ahead of the next one. Either one returns status 500 with zero wait.
            TradeUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", openFailure);
            return new v7(500, (URL) null, 0L);
        } catch (EncodingFailure | IOException encodeFailure) {
            // Encoding errors, and any other I/O error while writing, are reported as status 400
            // without reading a response.
            TradeUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", encodeFailure);
            return new v7(400, (URL) null, 0L);
        }

        // This call sends the request and blocks for the reply, and error statuses come back as
        // codes, not exceptions.
        int responseCode = conn.getResponseCode();
        String statusTag = "TRuntime.".concat("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        TradeUtils.logDebug("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"));
        TradeUtils.logDebug("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"));
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode == 200) {
                // The body is decompressed only when the server labels it gzip, and both streams
                // are closed once the wait time is read.
                try (InputStream inputStream = conn.getInputStream();
                     InputStream bodyStream = "gzip".equals(conn.getHeaderField("Content-Encoding"))
                             ? new GZIPInputStream(inputStream) : inputStream) {
                    long waitMillis = UploadResponse.parse(new BufferedReader(new InputStreamReader(bodyStream))).waitMillis;
                    return new v7(responseCode, (URL) null, waitMillis);
                }
            } else {
                // Other statuses, such as 400 or 500 from the server, carry no wait time.
                return new v7(responseCode, (URL) null, 0L);
            }
        } else {
            // The redirect target is taken from Location and returned with zero wait, leaving the
            // caller to act on it.
            String location = conn.getHeaderField("Location");
            return new v7(responseCode, new URL(location), 0L);
        }
    }

    /** 코스피·코스닥 상장 종목 목록 — 시장별로 6시간 동안 메모리에 캐시하고, 500건 미만이면 불완전한 목록으로 보고 실패한다. */
    public List fetchListedCodes(String sängMkt) throws IOException {
        ListingMaster deepBase = (ListingMaster) this.source;
        // Locking the ListingMaster serializes every listing fetch through it, including the
        // download, so the cache check and update cannot interleave.
        synchronized (deepBase) {
            String marketFile;
            // Market names are matched exactly and case-sensitively, and any other value fails
            // before the cache is consulted.
            if ("KOSPI".equals(sängMkt)) {
                marketFile = "kospi";
            } else
                if ("KOSDAQ".equals(sängMkt)) {
                    marketFile = "kosdaq";
                } else {
                    throw new IllegalArgumentException("Invalid listing market");
                }

            long now = System.currentTimeMillis();
            // A cached list is reused only if its stored time is not in the future and is under
            // 21600000 ms old (6 × 60 × 60 × 1000). A clock moved backwards forces a refetch.
            if (((HashMap) deepBase.codesByMarket).containsKey(sängMkt) &&
                    now >= ((HashMap<String, Long>) deepBase.j).get(sängMkt) &&
                    now - ((HashMap<String, Long>) deepBase.j).get(sängMkt) < 21600000L) {
                return (List) ((HashMap) deepBase.codesByMarket).get(sängMkt);
            } else {
                URL listingUrl = new URL("https://new.real.download.dws.co.kr/common/master/" + marketFile + "_code.mst.zip");
                HttpURLConnection connection = (HttpURLConnection) listingUrl.openConnection();

                ArrayList codes;
                try {
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(8000);
                    connection.setInstanceFollowRedirects(false);
                    // Any status other than 200, including unfollowed redirects, fails with an
                    // IOException.
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("LISTING_MASTER_HTTP");
                    }

                    try (InputStream inputStream = connection.getInputStream()) {
                        codes = ListingMaster.parseListedStocks(inputStream, sängMkt);
                    }

                    // A short list throws before the cache is touched, so any old entry stays and
                    // the next call downloads again.
                    if (codes.size() < 500) {
                        throw new IOException("LISTING_MASTER_INCOMPLETE");
                    }

                    // Callers share the cached list, so it is wrapped read-only. The stored time
                    // is the moment before the download started.
                    List cached = Collections.unmodifiableList(codes);
                    ((HashMap) deepBase.codesByMarket).put(sängMkt, cached);
                    ((HashMap<String, Long>) deepBase.j).put(sängMkt, now);
                    return cached;
                } finally {
                    // Disconnect runs on every path, success or failure.
                    connection.disconnect();
                }
            }
        }
    }

    /** true면 네이버 실시간 폴링 응답에서 종목코드·종가를 확인한 단일 항목을, false면 네이버 종목 기본 정보를 반환한다. */
    public JSONObject fetchQuote(boolean naverPolling) throws Exception {
        // The source is the stock code, appended to both request paths and compared with the
        // returned itemCode.
        String i1 = (String) this.source;
        if (naverPolling) {
            String body = MarketSnapshotService.httpGetText(3000, 4000, "https://polling.finance.naver.com/api/realtime/domestic/stock/" + i1);
            JSONArray datas = (new JSONObject(body)).getJSONArray("datas");
            // Zero or several entries are rejected, as is an entry whose code differs or whose
            // closing price is not above zero.
            if (datas.length() != 1) {
                throw new Exception("공개 보조 시세 종목 미확인");
            } else {
                JSONObject item = datas.getJSONObject(0);
                JSONObject result;
                if (i1.equals(item.optString("itemCode")) && MarketSnapshotService.toNonNegativeLong(item.opt("closePrice")) > 0L) {
                    result = item;
                } else {
                    throw new Exception("공개 보조 시세 종목코드·가격 불일치");
                }

                return result;
            }
        } else {
            // This branch returns the whole parsed body without any check of its contents.
            return new JSONObject(MarketSnapshotService.httpGetText(3000, 4000, "https://m.stock.naver.com/api/stock/" + i1 + "/basic"));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at run time and the original throwable
        // propagates unwrapped. Callers write throw sneakyThrow(x) only to satisfy the compiler,
        // since nothing is ever returned.
        throw (T) thrown;
    }
}
