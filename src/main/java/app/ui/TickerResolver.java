/*
 * Resolves a ticker query on demand and returns an Object chosen by kind. Kind 0 and every kind
 * above 1 search stocks, with kind 0 trying an explicit ticker first. Kind 1 adds the stock to the
 * watchlist and returns its entry. It checks the scan results first and fetches basic stock data
 * over the network only when needed, so it can block and can throw.
 */
package app.ui;

import app.market.MarketSnapshotService;
import app.order.recovery.TradingService;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.model.StockNameCatalog;
import com.google.android.gms.internal.ads.cs;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class TickerResolver implements ThrowingSupplier {

    public final int kind;
    public final MainActivity activity;
    public final String ticker;

    public TickerResolver(MainActivity activity, String ticker, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.ticker = ticker;
    }

    @Override
    public final Object get() throws Exception {
        int kind = this.kind;
        String ticker = this.ticker;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
        String explicit = StockNameCatalog.explicitTicker(ticker);
        // An empty explicit match falls back to a search; a match is wrapped in a one-element
        // list, so this path always yields a list.
        return explicit.isEmpty() ? activity.repository.searchStocks(ticker) : Collections.singletonList(explicit);
    }
            case 1: {
        TradingService service = activity.repository;
        String code = service.normalizeTicker(ticker);
        ArrayList snapshot = service.getScanResults();
        int size = snapshot.size();
        ScanResult found = null;
        // Takes the first scan result whose ticker equals the normalized code; a hit skips the
        // network fetch.
        for (int i = 0; i < size; i++) {
            ScanResult candidate = (ScanResult) snapshot.get(i);
            if (code.equals(candidate.ticker)) {
                found = candidate;
                break;
            }
        }
        ScanResult result;
        if (found == null) {
            // Accepts either a digit followed by five digits or capital letters, or seven digits.
            // For example, 005930 passes and 00593 fails.
            if (!code.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
                cs.v("종목코드 6자리를 확인하세요.");
                // Returns null here, so callers must handle a null result.
                return null;
            }
            JSONObject basic = new JSONObject(MarketSnapshotService.fetchText("https://m.stock.naver.com/api/stock/" + code
                    + "/basic"));
            JSONObject exchange = basic.optJSONObject("stockExchangeType");
            String market = exchange == null ? "" : ScanResult.normalizeListingMarket(exchange.optString("name"));
            String name = basic.optString("stockName").trim();
            // Rejects the response when its item code differs from the requested code, the name is
            // blank or the market could not be normalized.
            if (!code.equals(basic.optString("itemCode")) || name.isEmpty() || market.isEmpty()) {
                cs.v("코스피·코스닥 종목 정보를 확인하지 못했습니다. 종목코드를 확인하세요.");
                return null;
            }
            JSONObject quote = MarketSnapshotService.toQuoteJson(basic, System.currentTimeMillis());
            // Values come from the quote JSON built from the response; optLong and optDouble give
            // 0 for missing keys, and two fields are fixed at 0.
            result = new ScanResult(code, name, quote.optLong("stck_prpr"), quote.optDouble("prdy_ctrt"),
                    quote.optLong("acml_vol"), quote.optLong("acml_tr_pbmn"), 0L,
                    quote.optLong("stck_hgpr"), quote.optLong("stck_lwpr"), 0.0, "관심",
                    "직접 등록 · 추천 분석 전", "", market);
        } else {
            result = found;
        }
        // The upsert, save and notify steps run for both found and fetched entries.
        service.database.upsertWatchlistEntry(result);
        service.saveWatchlist();
        service.notifyChanged();
        ArrayList watchlist = service.getWatchlistResults();
        int wsize = watchlist.size();
        // Prefers the stored watchlist entry for the code and falls back to the built result if
        // none matches.
        for (int j = 0; j < wsize; j++) {
            ScanResult w = (ScanResult) watchlist.get(j);
            if (code.equals(w.ticker)) {
                return w;
            }
        }
        return result;
    }
            default: {
        return activity.repository.searchStocks(ticker);
    }
        }
    }
}
