package app.util2;

import com.google.android.gms.internal.ads.hd;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.RealizedTradeRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CommonUtil {
    /**
     * Matches each sell against the earlier buys of its ticker, first in first out. A sell with no
     * buy left is priced from its order's sell-cost snapshot, else from the holding's average
     * price; a sell with neither is counted as unmatched (hd.b).
     */
    public static hd computeRealizedTrades(ArrayList<BrokerExecution> executions, List<Position> holdings, HashMap<String, Long> sellAvgByOrderNo) {
        HashMap<String, ArrayDeque<long[]>> lots = new HashMap<>();
        HashMap<String, ArrayDeque<String>> lotDates = new HashMap<>();
        HashMap<String, Long> holdingAverage = new HashMap<>();
        if (holdings != null) for (Position position : holdings) holdingAverage.put(position.ticker, position.averagePrice);
        ArrayList<RealizedTradeRecord> trades = new ArrayList<>();
        int unmatched = 0;
        for (BrokerExecution execution : executions) {
            long price = execution.price > 0 ? execution.price : execution.amount / execution.quantity;
            ArrayDeque<long[]> queue = lots.computeIfAbsent(execution.ticker, key -> new ArrayDeque<>());
            ArrayDeque<String> dates = lotDates.computeIfAbsent(execution.ticker, key -> new ArrayDeque<>());
            if ("매수".equals(execution.side)) {
                queue.addLast(new long[]{execution.quantity, price});
                dates.addLast(execution.tradeDate);
                continue;
            }
            if (!"매도".equals(execution.side)) continue;
            long remaining = execution.quantity;
            while (remaining > 0 && !queue.isEmpty()) {
                long[] lot = queue.peekFirst();
                long quantity = Math.min(remaining, lot[0]);
                trades.add(new RealizedTradeRecord(execution.executionKey, execution.tradeDate, execution.tradeTime, execution.ticker, execution.name, execution.sector, quantity, lot[1], price, dates.peekFirst(), execution.source, execution.exitReason));
                remaining -= quantity;
                lot[0] -= quantity;
                if (lot[0] == 0) {
                    queue.pollFirst();
                    dates.pollFirst();
                }
            }
            if (remaining <= 0) continue;
            Long fallback = sellAvgByOrderNo.get(execution.brokerOrderNumber);
            if (fallback == null || fallback <= 0) fallback = holdingAverage.get(execution.ticker);
            if (fallback == null || fallback <= 0) {
                unmatched++;
                continue;
            }
            trades.add(new RealizedTradeRecord(execution.executionKey, execution.tradeDate, execution.tradeTime, execution.ticker, execution.name, execution.sector, remaining, fallback, price, "", execution.source, execution.exitReason));
        }
        return new hd(trades, unmatched);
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
