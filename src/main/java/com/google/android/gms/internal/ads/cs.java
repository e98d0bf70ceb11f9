/*
 * Collects the app's exception-throwing helpers, a plain HTTP GET for market data, and a parser
 * for KOSPI200 futures responses chosen by kind. parse treats kind 16 as a single quote and every
 * other kind as a price series; normalize returns "" for every ticker. Each static helper throws
 * one fixed exception type. x goes through sneaky so that a checked IOException leaves a method
 * that declares no checked exceptions.
 */
package com.google.android.gms.internal.ads;

import app.market.ContractMapper;
import app.market.ContractUnavailableException;
import app.market.KisBroker;
import app.market.MarketDataResponseException;
import app.market.MarketDataService;
import app.scoring.TickerNormalizer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The app's throw helpers (each call site is followed by a dead return) and its market-data GET;
 * as an instance, by kind: 16 reads a KOSPI200 futures quote, 17 its intraday price series,
 * 22 a ticker with no known sector.
 */
public final class cs implements ContractMapper, TickerNormalizer {
    public final int kind;

    public cs(int kind) {
        this.kind = kind;
    }

    @Override
    public Object parse(String code, JSONObject json) throws ContractUnavailableException {
        if (kind == 16) {
            JSONObject output = json.optJSONObject("output1");
            // A missing output1 object and a blank current-price field are reported the same way,
            // so callers deal with a single exception type.
            if (output == null || output.optString("futs_prpr", "").trim().isEmpty()) {
                throw new ContractUnavailableException("KOSPI200 contract unavailable: " + code);
            }
            return output;
        }
        // An empty joined string means output2 yielded no prices, and that is reported as an
        // unavailable contract rather than returned as an empty series.
        String series = KisBroker.joinPrices(json.optJSONArray("output2"), "futs_prpr");
        if (series.isEmpty()) {
            throw new ContractUnavailableException("KOSPI200 contract unavailable: " + code);
        }
        return series;
    }

    @Override
    public String normalize(String ticker) {
        return "";
    }

    public static void v(String message) {
        throw new IllegalArgumentException(message);
    }

    /** Broker and market response checks fail as I/O failures, like the methods that call them declare. */
    public static void x(String message) {
        // The type argument makes sneaky's throws clause a RuntimeException, so the compiler
        // accepts this without a throws clause, and the IOException object itself is what is
        // thrown.
        cs.<RuntimeException>sneaky(new IOException(message));
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }

    public static void throwRuntime(Throwable cause) {
        throw new RuntimeException(cause);
    }

    public static void throwPrefixedIllegalState(String value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }

    public static void z(String message) {
        throw new IndexOutOfBoundsException(message);
    }

    /** A missing optional value reads as 0: nothing to do. */
    public static void ignoreMissingValue() {
    }

    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            // Connect waits up to 7 s and read waits up to 12 s; a timeout surfaces as an
            // IOException from getResponseCode or from reading the stream.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "AVS-Mobile/3.1");
            connection.setRequestProperty("Referer", "https://m.stock.naver.com/");
            int status = connection.getResponseCode();
            // Any status outside 200–299, redirects included, becomes a
            // MarketDataResponseException carrying the status code, and no body is read.
            if (status < 200 || status >= 300) {
                throw new MarketDataResponseException(status);
            }
            return MarketDataService.readStream(connection.getInputStream());
        } finally {
            // disconnect runs on success and on every exception, so each call's connection is
            // released.
            connection.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneaky(Throwable error) throws T {
        // The cast is unchecked and erased at runtime, so the original Throwable is rethrown
        // unchanged.
        throw (T) error;
    }
}
