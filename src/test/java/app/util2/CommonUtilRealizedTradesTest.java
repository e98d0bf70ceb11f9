/*
 * Checks how realized trades are computed from a list of broker fills. The fills include buys that
 * build a holding and sells that close it. A map keyed by order number gives a price to use for
 * some sells. The test checks the trade records that result and the count of sells left unmatched.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.internal.ads.RealizedTrades;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.RealizedTradeRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilRealizedTradesTest {
    /**
     * Builds a fill for one test stock. The time is "0900" followed by the key, so keys "01" to
     * "05" also order the fills in time. The amount is quantity times price, so 3 at 100 gives
     * 300.
     */
    private static BrokerExecution fill(String key, String order, String side, long qty, long price) {
        return new BrokerExecution(key, order, "20261215", "0900" + key, "005930", "삼성전자", "반도체", side, qty, price, qty * price, 0L, "수동");
    }

    @Test
    public void sellsArePricedAtTheAverageCostOfTheHoldingOrTheirSnapshotElseCountAsUnmatched() {
        ArrayList<BrokerExecution> fills = new ArrayList<>(List.of(
                fill("01", "B1", "매수", 3, 100), fill("02", "B2", "매수", 1, 200),
                fill("03", "S1", "매도", 2, 300), fill("04", "S2", "매도", 3, 300), fill("05", "S3", "매도", 1, 300)));
        // Only order S2 gets a snapshot price. S1 and S3 must be priced from the holding, or not
        // at all.
        HashMap<String, Long> snapshots = new HashMap<>();
        snapshots.put("S2", 150L);
        RealizedTrades result = CommonUtil.computeRealizedTrades(fills, new ArrayList<>(), snapshots);
        List<?> trades = result.trades;
        // S1 sells 2 of the 4 held shares and S2 is recorded at its snapshot price. S3, a 1-share
        // sell with no snapshot, yields no trade record.
        assertEquals(2, trades.size());
        // two buys at 100 and 200 hold 4 shares at an average cost of 125
        long[][] expected = {{2, 125}, {3, 150}};
        for (int i = 0; i < expected.length; i++) {
            RealizedTradeRecord trade = (RealizedTradeRecord) trades.get(i);
            assertEquals(expected[i][0], trade.quantity);
            assertEquals(expected[i][1], trade.buyPrice);
        }
        // S3 is the one sell counted here instead of becoming a trade.
        assertEquals(1, result.unmatchedSells);
    }
}
