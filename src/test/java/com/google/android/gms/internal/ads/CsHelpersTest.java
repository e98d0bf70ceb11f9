/*
 * Checks the failures that broker order checks and market data requests report to their callers. A
 * mismatched order check throws IOException. An HTTP error status raises
 * MarketDataResponseException, which carries the status code. A local stub server echoes the
 * status requested in the query and counts the requests, so the test can see whether a failing
 * status was retried.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.market.KrxSupport;
import app.market.MarketDataResponseException;
import app.market.MarketDataService;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.LocalServers;
import stubserver.Resp;

/** cs throws what its callers handle: broker checks as IOException, market GETs as HTTP status failures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CsHelpersTest {

    @Test
    public void brokerOrderCheckFailsAsIoException() {
        // parseOrder is given order data that does not match, and it throws IOException with the
        // Korean mismatch message.
        IOException error = assertThrows(IOException.class,
                () -> KrxSupport.parseOrder("0000", "005930", "매수", "20261215", 10L, 5L));
        assertEquals("원주문 정보 불일치", error.getMessage());
    }

    @Test
    public void marketGetRetriesServerErrorsOnceAndFailsOtherStatusesAtOnce() throws Exception {
        LocalServers.start();
        AtomicInteger hits = new AtomicInteger();
        // Every request to this path returns the status given in its query string, with a JSON
        // body that repeats it.
        LocalServers.register("m.stock.naver.com", "/api/cs-status/", req -> {
            hits.incrementAndGet();
            int status = Integer.parseInt(req.query("status"));
            return Resp.text(status, "application/json", "{\"status\":" + status + "}");
        });
        MarketDataService service = new MarketDataService();

        assertEquals("{\"status\":200}", service.fetchWithRetry("https://m.stock.naver.com/api/cs-status/?status=200"));

        hits.set(0);
        // The counter is reset before each case, so it measures that call alone. A 404 fails after
        // one request.
        MarketDataResponseException notFound = assertThrows(MarketDataResponseException.class,
                () -> service.fetchWithRetry("https://m.stock.naver.com/api/cs-status/?status=404"));
        assertEquals(404, notFound.statusCode);
        assertEquals(1, hits.get());

        hits.set(0);
        // A 503 fails after two requests, so a server error is retried exactly once.
        MarketDataResponseException unavailable = assertThrows(MarketDataResponseException.class,
                () -> service.fetchWithRetry("https://m.stock.naver.com/api/cs-status/?status=503"));
        assertEquals(503, unavailable.statusCode);
        assertEquals(2, hits.get());
    }
}
