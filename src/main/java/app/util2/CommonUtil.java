package app.util2;

import com.google.android.gms.internal.ads.RealizedTrades;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.RealizedTradeRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CommonUtil {
    /**
     * Prices each sell at the average cost of its holding at the time of the sale: its order's
     * sell-cost snapshot, else the average of the earlier buys of its ticker still held, else the
     * holding's average price; a sell with none is counted as unmatched (RealizedTrades.unmatchedSells).
     */
    public static RealizedTrades computeRealizedTrades(ArrayList<BrokerExecution> executions, List<Position> holdings, HashMap<String, Long> sellAvgByOrderNo) {
        HashMap<String, long[]> lots = new HashMap<>();
        HashMap<String, String> lotDates = new HashMap<>();
        HashMap<String, Long> holdingAverage = new HashMap<>();
        if (holdings != null) for (Position position : holdings) holdingAverage.put(position.ticker, position.averagePrice);
        ArrayList<RealizedTradeRecord> trades = new ArrayList<>();
        int unmatched = 0;
        for (BrokerExecution execution : executions) {
            long price = execution.price > 0 ? execution.price : execution.amount / execution.quantity;
            // quantity held and its total cost
            long[] lot = lots.computeIfAbsent(execution.ticker, key -> new long[2]);
            if ("매수".equals(execution.side)) {
                if (lot[0] == 0) lotDates.put(execution.ticker, execution.tradeDate);
                lot[0] += execution.quantity;
                lot[1] += execution.quantity * price;
                continue;
            }
            if (!"매도".equals(execution.side)) continue;
            Long average = sellAvgByOrderNo.get(execution.brokerOrderNumber);
            if ((average == null || average <= 0) && lot[0] > 0) average = Math.round((double) lot[1] / lot[0]);
            if (average == null || average <= 0) average = holdingAverage.get(execution.ticker);
            String since = lot[0] > 0 ? lotDates.get(execution.ticker) : "";
            long sold = Math.min(execution.quantity, lot[0]);
            if (sold > 0) {
                lot[1] -= lot[1] * sold / lot[0];
                lot[0] -= sold;
            }
            if (average == null || average <= 0) {
                unmatched++;
                continue;
            }
            trades.add(new RealizedTradeRecord(execution.executionKey, execution.tradeDate, execution.tradeTime, execution.ticker, execution.name, execution.sector, execution.quantity, average, price, since, execution.source, execution.exitReason));
        }
        return new RealizedTrades(trades, unmatched);
    }

    /** The saved colour mode ("avs_platform_ui"/"color_mode"): DARK, LIGHT, or else the system's night mode. */
    public static boolean isDarkMode(android.content.Context context) {
        String mode = context.getSharedPreferences("avs_platform_ui", 0).getString("color_mode", "SYSTEM");
        if ("DARK".equals(mode)) return true;
        if ("LIGHT".equals(mode)) return false;
        return (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
}
