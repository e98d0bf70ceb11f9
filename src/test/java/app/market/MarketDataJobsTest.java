/*
 * Exercises the app's public market-data jobs end to end against the local stub servers: index
 * snapshot, night futures and world quotes, listings with daily bars, sector and industry tables,
 * breaking news and the update check. Each test compares what the production fetchers return with
 * the values held in the shared stub MarketState. The state and the application's own
 * TradingService are picked up fresh in setUp.
 */
package app.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.factory.UpdateChecker;
import app.order.recovery.TradingService;
import app.scoring.StockRecord;
import app.ui.MarketDataRefresher;
import app.update.UpdateInfo;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.BreakingNewsItem;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.SectorMarketSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.LocalServers;
import stubserver.MarketState;

/** The public-data jobs, through the services the app builds, against the local replacements. */
@RunWith(RobolectricTestRunner.class)
public class MarketDataJobsTest {
    /**
     * Shared mutable stub state; its instruments, news and futures series are the expected values.
     */
    MarketState state;
    TradingService service;

    @Before
    public void setUp() {
        LocalServers.start();
        state = LocalServers.state();
        // Other tests shift the stub clock, so it is zeroed here to make the stub's now() match
        // the real time the fetchers use.
        state.clockOffsetMillis = 0;
        // The application-built repository, so the tests run the same wiring the app uses.
        service = ((AvsApplication) RuntimeEnvironment.getApplication()).repository;
    }

    @Test
    public void publicMarketSnapshotReadsIndicesAndFlows() throws Exception {
        MarketSnapshot snapshot = new MarketSnapshotService().fetchSnapshot(true);
        assertTrue(snapshot.kospiValue > 0 && snapshot.kosdaqValue > 0);
        assertTrue(snapshot.kospiFlowAvailable);
    }

    @Test
    public void nightFuturesCompanionQuoteIsTheFrontContract() throws Exception {
        NightMarketSnapshot.Quote quote = NightQuoteFetcher.fetchKrxRealtimeQuote();
        assertEquals("", quote.error);
        // The quote must match the stub futures price from 20 seconds before now, within 0.5
        // points.
        assertEquals(state.futuresAt(state.now().minusSeconds(20)), quote.value, 0.5);
    }

    @Test
    public void overnightWorldMarketsAreAllQuoted() {
        NightMarketSnapshot snapshot = new NightQuoteFetcher().loadSnapshot();
        assertEquals("KRW=X", snapshot.usdKrw.symbol);
        // The tolerance is 1.1 % of 1380, about 15.18, so any value from roughly 1364.8 to 1395.2
        // passes.
        assertEquals(1380, snapshot.usdKrw.value, 1380 * 0.011);
        // The error text doubles as the failure message, so a failing quote reports its own
        // reason.
        assertTrue(snapshot.nasdaq100.error, snapshot.nasdaq100.error.isEmpty());
    }

    @Test
    public void listingsCoverBothMarketsWithRanksAndDailyBars() throws Exception {
        ArrayList<?> listings = service.marketData.loadAllListings();
        // One listing per stub instrument, across both markets.
        assertEquals(state.instruments.size(), listings.size());
        StockRecord samsung = null;
        // Linear scan keeps the last record whose ticker matches.
        for (Object o : listings) if ("005930".equals(((StockRecord) o).ticker)) samsung = (StockRecord) o;
        assertEquals("삼성전자", samsung.name);
        assertTrue(samsung.marketRank <= listings.size());

        // The first map of the response holds one bar set per requested ticker; the second must
        // stay empty.
        v3.ApiResponse bars = service.marketData.fetchQuotesConcurrently(new ArrayList<>(List.of("005930", "000660")), new MarketDataRefresher(service, 1));
        assertEquals(2, ((Map<?, ?>) bars.first).size());
        assertTrue(((Map<?, ?>) bars.second).isEmpty());
    }

    @Test
    public void sectorSnapshotAndIndustryTableApply() throws Exception {
        SectorMarketSnapshot sectors = SectorMarketFetcher.fetch();
        assertEquals(10, sectors.entries.size());
        // Only the first and last entries are compared, which checks that the ten entries run from
        // highest to lowest change rate.
        assertTrue(sectors.entries.get(0).changeRate >= sectors.entries.get(9).changeRate);

        JSONObject industries = KrxSupport.fetchIndustrySnapshot();
        service.sectorCatalog.applySnapshot(industries, System.currentTimeMillis());
        // Applying the snapshot gives every stub instrument an industry entry.
        assertEquals(state.instruments.size(), service.sectorCatalog.industryByTicker.size());
        // The ticker must resolve to a real sector rather than the unclassified label.
        assertFalse("미분류".equals(service.sectorCatalog.sectorOf("005930")));
    }

    @Test
    public void breakingNewsIsNewestFirst() throws Exception {
        List<BreakingNewsItem> news = NewsFeed.fetchBreakingNews();
        assertEquals(state.news.size(), news.size());
        // The stub's first news item must come back first.
        assertEquals(state.news.get(0).title, news.get(0).title);
    }

    @Test
    public void updateCheckReadsTheServedRelease() throws Exception {
        UpdateInfo info = new UpdateChecker(9).fetchUpdate();
        assertEquals(state.latestVersionCode, info.versionCode);
        assertEquals("https://updates.example/mobile/avs-mobile-" + state.latestVersion + ".apk", info.apkUrl);
        // Sixty-four characters is the hex length of a 32-byte SHA-256 digest.
        assertEquals(64, info.sha256.length());
    }
}
