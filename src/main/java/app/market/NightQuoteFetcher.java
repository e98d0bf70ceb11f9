/*
 * Fetches KOSPI200 night futures and overseas market quotes over HTTP and turns their JSON into
 * NightMarketSnapshot quotes. loadSnapshot submits one QuoteTask per overseas symbol to a thread
 * pool. Each task calls fetchYahooQuote, which reads the body with readStream and checks it in
 * parseYahooChart. When the chart metadata lacks a usable price or time, parseYahooChart falls
 * back to newestClosedPrice. The KOSPI200 path is separate: fetchKrxRealtimeQuote reads a
 * companion JSON, and parseKrxSnapshot accepts an entry only for the expected front contract with
 * a fresh timestamp and a session date allowed by isSessionDateValid. Apart from static constants,
 * no state is shared between calls.
 */
package app.market;

import com.jalrorio.mobile.model.MarketQuoteBasisPolicy;
import com.jalrorio.mobile.model.NightFuturesContract;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.NightQuoteDisplayPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NightQuoteFetcher {
    /**
     * Chart endpoints that QuoteTask mode 0 tries in array order; the second is used only when the
     * first throws.
     */
    public static final String[] YAHOO_CHART_BASES={
        "https://query1.finance.yahoo.com/v8/finance/chart/",
        "https://query2.finance.yahoo.com/v8/finance/chart/"
    };
    private static final String KRX_COMPANION_URL=
        "https://market-data.example/storage/v1/object/public/news-data/kis-realtime.json";
    /**
     * Freshness window of ten minutes: a companion price whose updated_at is older than this, or
     * lies in the future, is rejected.
     */
    private static final long KRX_COMPANION_STALE_MS=10L*60L*1000L;

    // KRX 야간 보완시세 JSON을 받아 코스피200 야간선물 시세로 변환한다.
    public static NightMarketSnapshot.Quote fetchKrxRealtimeQuote() throws Exception {
        // A status outside 200–299 is thrown as an exception and not parsed; the connection is
        // disconnected in finally on both the success and failure paths.
        HttpURLConnection conn=null;
        try {
            URL url=new URL(KRX_COMPANION_URL);
            conn=(HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestProperty("User-Agent","AVS-Mobile");
            conn.setRequestProperty("Cache-Control","no-cache");
            int code=conn.getResponseCode();
            if (code<200||code>=300)
                throw new Exception("KRX 야간 보완시세 응답 "+code);
            String body=readStream(conn.getInputStream());
            return parseKrxSnapshot(body);
        } finally {
            if (conn!=null)
                conn.disconnect();
        }
    }

    /**
     * Requests five days of five-minute bars for the URL-encoded symbol under the given base. The
     * body goes to parseYahooChart with the current time, so staleness is judged against the
     * moment of download.
     */
    public static NightMarketSnapshot.Quote fetchYahooQuote(
            String base, String code, String label, String symbol) throws Exception {
        HttpURLConnection conn=null;
        try {
            String encoded=URLEncoder.encode(symbol,StandardCharsets.UTF_8.name());
            URL url=new URL(base+encoded+"?interval=5m&range=5d");
            conn=(HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestProperty("User-Agent","Mozilla/5.0 AVS-Mobile");
            conn.setRequestProperty("Cache-Control","no-cache");
            int status=conn.getResponseCode();
            if (status<200||status>=300)
                throw new Exception("지연시세 응답 "+status);
            String body=readStream(conn.getInputStream());
            return parseYahooChart(body, code, label, symbol, System.currentTimeMillis());
        } finally {
            if (conn!=null)
                conn.disconnect();
        }
    }

    /**
     * The front contract comes only from fallbackKospi200FrontCode for today's Seoul date. It is
     * adopted only if its entry has a positive finite price, an updated_at within the stale
     * window, and a session date that is absent, empty or valid.
     */
    public static NightMarketSnapshot.Quote parseKrxSnapshot(String json) throws Exception {
        ZoneId seoulZone=ZoneId.of("Asia/Seoul");
        LocalDate sessionDate= LocalDate.now(seoulZone);
        long nowMs=System.currentTimeMillis();
        JSONObject root=new JSONObject(json);
        JSONObject wsPrices=root.optJSONObject("ws_prices");
        JSONObject sessionDates=root.optJSONObject("last_session_dates");
        String frontCode="";
        if (wsPrices!=null&&sessionDate!=null) {
            String expected=NightFuturesContract.fallbackKospi200FrontCode(sessionDate);
            if (!expected.isEmpty()) {
                JSONObject candidate=wsPrices.optJSONObject(expected);
                String candidateSession=sessionDates==null?"":
                        sessionDates.optString(expected,"");
                double candidatePrice=
                        candidate==null?Double.NaN:candidate.optDouble("price",Double.NaN);
                long candidateUpdatedMs=
                        candidate==null?0L:Math.round(
                                candidate.optDouble("updated_at",0d)*1000d);
                if (candidate!=null
                        &&Double.isFinite(candidatePrice)
                        &&candidatePrice>0d
                        &&candidateUpdatedMs>0L
                        &&nowMs>=candidateUpdatedMs
                        &&nowMs-candidateUpdatedMs<=KRX_COMPANION_STALE_MS
                        &&(candidateSession==null
                                   ||candidateSession.isEmpty()
                                   ||isSessionDateValid(candidateSession,sessionDate,nowMs))) {
                    frontCode=expected;
                }
            }
        }
        // frontCode changes only if every check above passed. The price, time, staleness and
        // session checks below are then applied to whatever entry this lookup returns.
        JSONObject front=wsPrices==null?null:wsPrices.optJSONObject(frontCode);
        if (front==null)
            throw new Exception("현재 KOSPI200 월물 보완시세 없음");
        double price=front.optDouble("price",Double.NaN);
        if (!Double.isFinite(price)||price<=0d)
            throw new Exception("KRX 야간 보완시세 현재가 없음");
        double change=front.optDouble("change_pct",Double.NaN);
        long updatedAt=Math.round(front.optDouble("updated_at",0d)*1000d);
        if (updatedAt<=0L)
            throw new Exception("KRX 야간 보완시세 시각 없음");
        // nowMs<updatedAt rejects timestamps ahead of the device clock; with the ten-minute
        // window, an entry updated 11 minutes ago throws.
        if (nowMs<updatedAt||nowMs-updatedAt>KRX_COMPANION_STALE_MS)
            throw new Exception("KRX 야간 보완시세 지연");
        String frontSession=sessionDates==null?"":
                sessionDates.optString(frontCode,"");
        if (!frontSession.isEmpty()
                &&!isSessionDateValid(frontSession,sessionDate,nowMs))
            throw new Exception("KRX 야간 보완시세 이전 세션");
        // Joins the front contract's candle closes from the last 36 entries into a comma-separated
        // string. Missing or non-positive closes are skipped and not replaced, so fewer than 36
        // values may appear.
        StringBuilder recent=new StringBuilder();
        JSONObject candles=root.optJSONObject("futures_candles");
        JSONArray frontCandles=candles==null?null:candles.optJSONArray(frontCode);
        int start=frontCandles==null?0:Math.max(0,frontCandles.length()-36);
        if (frontCandles!=null)
            for (int i=start;i<frontCandles.length();i++) {
                JSONObject candidate=frontCandles.optJSONObject(i);
                double point=
                        candidate==null?Double.NaN:candidate.optDouble("close",Double.NaN);
                if (!Double.isFinite(point)||point<=0d)
                    continue;
                if (recent.length()>0)
                    recent.append(',');
                recent.append(point);
            }
        // change stays NaN when change_pct is absent, because no previous close is available here
        // to derive it.
        return new NightMarketSnapshot.Quote(
                "kospi200",
                "코스피200 야간선물",
                price,
                change,
                updatedAt,
                "",
                recent.toString());
    }

    /**
     * When symbol is non-empty, the response must echo that symbol and match
     * MarketQuoteBasisPolicy for code. It must also have the expected instrument type, be priced
     * in KRW for KRW=X or USD otherwise, and carry a short or long name. An empty symbol skips all
     * these checks.
     */
    public static NightMarketSnapshot.Quote parseYahooChart(String json, String code, String label, String symbol, long nowMs) throws Exception {
        JSONObject root=new JSONObject(json);
        JSONObject chart=root.optJSONObject("chart");
        JSONArray result=chart==null? null : chart.optJSONArray("result");
        JSONObject series=(result==null||result.length()==0)? null : result.optJSONObject(0);
        JSONObject meta=series==null? null : series.optJSONObject("meta");
        if (meta==null)
            throw new Exception("시세 응답 없음");
        String responseSymbol=meta.optString("symbol");
        String expectedCurrency="KRW=X".equals(responseSymbol)?"KRW":"USD";
        if (!symbol.isEmpty()&&(!symbol.equals(responseSymbol)
                    ||!MarketQuoteBasisPolicy.symbol(code).equals(responseSymbol)
                    ||!MarketQuoteBasisPolicy.type(responseSymbol).equals(meta.optString("instrumentType"))
                    ||!expectedCurrency.equals(meta.optString("currency"))))
            throw new Exception("시세 종목·상품 종류·통화 불일치");
        String displayName=meta.optString("shortName","").trim();
        if (displayName.isEmpty())
            displayName=meta.optString("longName","").trim();
        if (!symbol.isEmpty()&&displayName.isEmpty())
            throw new Exception("시세 상품명 미확인");
        // regularMarketTime is in epoch seconds; when it is missing the result is 0, which
        // triggers the bar fallback below.
        long timestampMs=meta.optLong("regularMarketTime",0L)*1000L;
        double price=meta.optDouble("regularMarketPrice",Double.NaN);
        boolean newestModeled=false;
        // If the metadata lacks a positive time or price, the newest bar with a valid close and
        // time replaces both. newestModeled then records that the change percentage can't be
        // measured against previousClose.
        if (timestampMs<=0L||!Double.isFinite(price)||price<=0d) {
            JSONObject indicators=series==null? null : series.optJSONObject("indicators");
            JSONArray quotes=indicators==null? null : indicators.optJSONArray("quote");
            JSONObject quote=(quotes==null||quotes.length()==0)? null : quotes.optJSONObject(0);
            JSONArray closes=quote==null? null : quote.optJSONArray("close");
            JSONArray times=series==null? null : series.optJSONArray("timestamp");
            PricedTick latest=newestClosedPrice(closes,times);
            if (latest!=null) {
                timestampMs=latest.timestamp;
                price=latest.price;
                newestModeled=true;
            }
        }
        // This check runs after the fallback, so a bar time can stand in for a missing metadata
        // time, but a stale time still fails.
        if (!NightQuoteDisplayPolicy.usable(timestampMs,nowMs))
            throw new Exception("시세 시각이 없거나 오래됨");
        // previousClose is preferred, and regularMarketPreviousClose is used only when the former
        // is missing or non-positive.
        double previous=meta.optDouble("previousClose",Double.NaN);
        if (!Double.isFinite(previous)||previous<=0d)
            previous=meta.optDouble("regularMarketPreviousClose",Double.NaN);
        if (!Double.isFinite(price)||price<=0d)
            throw new Exception("현재가 없음");
        // For example, price 105 and previous 100 give (105-100)/100*100 = 5.0; a modeled price or
        // a missing previous close gives NaN.
        double change=newestModeled||!Double.isFinite(previous)||previous<=0d
                ? Double.NaN
                : (price-previous)/previous*100d;
        JSONObject indicators=series==null? null : series.optJSONObject("indicators");
        JSONArray quotes=indicators==null? null : indicators.optJSONArray("quote");
        JSONObject quote=(quotes==null||quotes.length()==0)? null : quotes.optJSONObject(0);
        JSONArray closes=quote==null? null : quote.optJSONArray("close");
        JSONArray times=series==null? null : series.optJSONArray("timestamp");
        ArrayList<Double> recent=new ArrayList<>();
        if (closes!=null) {
            // Walks the closes backward from the newest bar, keeping at most 24 positive finite
            // values that are not later than the quote time. Bar times are in seconds, hence the
            // scaling by 1000.
            for (int i=closes.length()-1;i>=0&&recent.size()<24;i--) {
                if (closes.isNull(i))
                    continue;
                if (times!=null&&times.optLong(i,0L)*1000L>timestampMs)
                    continue;
                double value=closes.optDouble(i,Double.NaN);
                if (Double.isFinite(value)&&value>0d)
                    recent.add(value);
            }
        }
        // After the reversal the list runs oldest first. The quote price is appended when the last
        // kept close differs by more than 1e-6, so closes 10 and 12 with price 13 become 10, 12,
        // 13.
        Collections.reverse(recent);
        if (recent.isEmpty()||Math.abs(recent.get(recent.size()-1)-price)>1e-6d)
            recent.add(price);
        String recentCsv="";
        // A series of only one or two points is sent as an empty string; three or more are joined,
        // for example "10.0,12.0,13.0".
        if (recent.size()>=3) {
            StringBuilder csv=new StringBuilder();
            for (Double value:recent) {
                if (csv.length()>0)
                    csv.append(',');
                csv.append(value.doubleValue());
            }
            recentCsv=csv.toString();
        }
        return new NightMarketSnapshot.Quote(
                code,
                label,
                price,
                change,
                timestampMs,
                "",
                recentCsv,
                responseSymbol,
                displayName);
    }

    // 응답 본문을 UTF-8로 읽는다.
    public static String readStream(InputStream input) throws IOException {
        // readLine strips line terminators, so the lines are joined with the breaks removed.
        // Closing the reader in try-with-resources also closes the input stream.
        StringBuilder builder=new StringBuilder();
        try (BufferedReader reader=
                     new BufferedReader(
                             new InputStreamReader(input,StandardCharsets.UTF_8))) {
            String line;
            while ((line=reader.readLine())!=null)
                builder.append(line);
        }
        return builder.toString();
    }

    // 당일 세션을 허용하고, KST 06:00 이전이면 전일 세션도 허용한다.
    public static boolean isSessionDateValid(
            String sessionDate,
            LocalDate today,
            long nowMs) {
        // Dates are compared as ISO-8601 strings from LocalDate.toString, so sessionDate must be
        // in exactly that yyyy-MM-dd form.
        if (today.toString().equals(sessionDate))
            return true;
        if (!today.minusDays(1L).toString().equals(sessionDate))
            return false;
        // The previous day's session is accepted only before 06:00 Seoul time: at 05:59 it returns
        // true, and at 06:00 it returns false. Any other date was already rejected above.
        LocalTime nowKst=Instant.ofEpochMilli(nowMs)
                .atZone(ZoneId.of("Asia/Seoul"))
                .toLocalTime();
        return nowKst.isBefore(LocalTime.of(6,0));
    }

    // 공개 시세를 병렬 조회한다. 실패하거나 시간을 넘긴 항목은 조회 불가로 채운다.
    public final NightMarketSnapshot loadSnapshot() {
        // fetchedAt is taken before any request starts, so it marks the start of the batch.
        long fetchedAt=System.currentTimeMillis();
        // This method always places this waiting placeholder in the kospi200 slot; no broker or
        // companion fetch happens here.
        NightMarketSnapshot.Quote native100=NightMarketSnapshot.Quote.unavailable("kospi200","코스피200 선물","증권사 선물 시세 대기");
        // Each row is code, label and symbol. The row order fixes the quotes indices read below.
        String[][] requests={
            {"nasdaq100","나스닥100 선물","NQ=F"},
            {"nasdaqspot","나스닥 종합","^IXIC"},
            {"sp500","S&P500 선물","ES=F"},
            {"sp500spot","S&P500 현물","^GSPC"},
            {"dowspot","다우 현물","^DJI"},
            {"usdkrw","원/달러","KRW=X"},
            {"oil","WTI 선물","CL=F"},
            {"gold","금 선물","GC=F"},
            {"silver","은 선물","SI=F"},
            {"copper","구리 선물","HG=F"},
            {"us10y","미국 10년물","^TNX"}
        };
        NightMarketSnapshot.Quote[] quotes=new NightMarketSnapshot.Quote[requests.length];
        // Six worker threads serve the eleven requests, so the later requests queue until a thread
        // is free.
        ExecutorService executor=Executors.newFixedThreadPool(6);
        List<Future<NightMarketSnapshot.Quote>> futures=new ArrayList<>();
        try {
            for (int index=0;index<requests.length;index++)
                futures.add(executor.submit(new QuoteTask(this,requests[index],0)));
            for (int index=0;index<futures.size();index++) {
                try {
                    // Futures are awaited in order, each for up to 12 seconds from when its own
                    // wait begins, so the total can exceed 12 seconds. Any exception, not only a
                    // timeout, cancels that task and fills its slot with the timeout placeholder.
                    quotes[index]=futures.get(index).get(12L,TimeUnit.SECONDS);
                } catch (Exception error) {
                    futures.get(index).cancel(true);
                    // Restores the interrupt flag so callers can still see that this thread was
                    // interrupted.
                    if (error instanceof InterruptedException)
                        Thread.currentThread().interrupt();
                    String[] request=requests[index];
                    quotes[index]=NightMarketSnapshot.Quote.unavailable(request[0],request[1],"시세 조회 시간 초과");
                }
            }
        } finally {
            // shutdownNow interrupts tasks that are still running and releases the pool threads,
            // whether the loop finished or threw.
            executor.shutdownNow();
        }
        NightMarketSnapshot.Quote kospi200=native100;
        // Indices 0 to 10 follow the row order of requests; reordering those rows requires
        // changing these lines too.
        NightMarketSnapshot.Quote nasdaq100=quotes[0];
        NightMarketSnapshot.Quote nasdaqSpot=quotes[1];
        NightMarketSnapshot.Quote sp500=quotes[2];
        NightMarketSnapshot.Quote sp500Spot=quotes[3];
        NightMarketSnapshot.Quote dowSpot=quotes[4];
        NightMarketSnapshot.Quote usdKrw=quotes[5];
        NightMarketSnapshot.Quote oil=quotes[6];
        NightMarketSnapshot.Quote gold=quotes[7];
        NightMarketSnapshot.Quote silver=quotes[8];
        NightMarketSnapshot.Quote copper=quotes[9];
        NightMarketSnapshot.Quote us10y=quotes[10];
        return new NightMarketSnapshot(
                kospi200,
                nasdaq100,
                nasdaqSpot,
                sp500,
                sp500Spot,
                dowSpot,
                usdKrw,
                oil,
                gold,
                silver,
                copper,
                us10y,
                "public-market",
                fetchedAt
        );
    }

    // 종가와 시각이 모두 유효한 가장 최근 봉을 찾는다.
    private static PricedTick newestClosedPrice(JSONArray closes, JSONArray timestamps) {
        if (closes==null||timestamps==null)
            return null;
        // Starts at the last index present in both arrays, so the close and the time always come
        // from the same bar. It returns null when no bar has both a positive close and a positive
        // time.
        for (int index=Math.min(closes.length(),timestamps.length())-1;index>=0;index--) {
            if (closes.isNull(index))
                continue;
            double value=closes.optDouble(index,Double.NaN);
            long seconds=timestamps.optLong(index,0L);
            if (Double.isFinite(value)&&value>0d&&seconds>0L)
                return new PricedTick(seconds*1000L,value);
        }
        return null;
    }

}
