package stubserver;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Shared parts of the Kiwoom, DB, LS, KB and Toss replacements: tokens, dates, holdings, candles, paging. */
final class BrokerServers {
    static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HHmmss");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private BrokerServers() {}

    static void register() {
        KiwoomServer.register();
        DbServer.register();
        LsServer.register();
        KbServer.register();
        TossServer.register();
    }

    static MarketState state() { return LocalServers.state(); }

    /** The app key a bearer token was issued for by this broker, or null when the token is unknown. */
    static String appKey(String broker, String authorization) {
        String token = authorization.replaceFirst("(?i)^bearer\\s+", "").trim();
        MarketState s = state();
        synchronized (s) {
            return token.startsWith(broker + "-") ? s.tokens.get(token) : null;
        }
    }

    static LocalDate today() { return state().now().toLocalDate(); }

    static LocalDate date(String ymd) { return LocalDate.parse(ymd.replaceAll("[^0-9]", ""), YMD); }

    /** Fills of one account between two dates, oldest first. */
    static List<MarketState.Fill> fills(String broker, String account, LocalDate from, LocalDate to) {
        MarketState s = state();
        List<MarketState.Fill> out = new ArrayList<>();
        synchronized (s) {
            s.match();
            for (MarketState.Fill f : s.fills) {
                LocalDate d = f.time.toLocalDate();
                if (f.order.broker.equals(broker) && f.order.account.equals(account) && !d.isBefore(from) && !d.isAfter(to)) out.add(f);
            }
        }
        return out;
    }

    /** Today's orders of an account that still have an open remainder. */
    static List<MarketState.Order> openOrders(String broker, String account) {
        List<MarketState.Order> out = new ArrayList<>();
        for (MarketState.Order o : state().orders(broker, account, today(), today())) if (!o.cancelOrder && o.remaining() > 0) out.add(o);
        return out;
    }

    static long evaluation(MarketState.Account a) {
        long sum = 0;
        for (var e : a.holdings.entrySet()) sum += state().price(e.getKey()) * e.getValue().qty;
        return sum;
    }

    /** One holding as a broker lists it: code, name, quantity, current price, average price and cost. */
    interface HoldingRow { JSONObject row(String code, String name, long qty, long price, long avgPrice, long cost) throws Exception; }

    /** The account's holdings at current prices (orders matched first), one row each; sums gets the total cost and value. */
    static JSONArray holdings(MarketState.Account a, long[] sums, HoldingRow row) throws Exception {
        MarketState s = state();
        JSONArray rows = new JSONArray();
        synchronized (s) {
            s.match();
            for (var e : a.holdings.entrySet()) {
                long qty = e.getValue().qty, price = s.price(e.getKey()), buy = Math.round(e.getValue().avgPrice * qty);
                sums[0] += buy;
                sums[1] += price * qty;
                rows.put(row.row(e.getKey(), s.instrument(e.getKey()).name, qty, price, Math.round(e.getValue().avgPrice), buy));
            }
        }
        return rows;
    }

    static double rate(long profit, long cost) { return cost == 0 ? 0 : Math.round(profit * 10000.0 / cost) / 100.0; }

    /**
     * Bars newest first as {stamp, open, high, low, close, volume}; unit is "min" (span minutes), "day", "week" or "month".
     * Minute stamps are yyyyMMddHHmmss of the bar start, others yyyyMMdd of the period's first trading day.
     */
    static List<Object[]> candles(String code, String unit, int span, int count) {
        MarketState s = state();
        s.instrument(code);
        ZonedDateTime now = s.now();
        List<Object[]> out = new ArrayList<>();
        if ("min".equals(unit)) {
            LocalDate d = s.lastTradingDay(now.toLocalDate());
            ZonedDateTime end = d.equals(now.toLocalDate()) && now.toLocalTime().isBefore(MarketState.CLOSE) ? now : d.atTime(MarketState.CLOSE).atZone(MarketState.SEOUL);
            if (!end.toLocalTime().isAfter(MarketState.OPEN)) {
                d = s.lastTradingDay(d.minusDays(1));
                end = d.atTime(MarketState.CLOSE).atZone(MarketState.SEOUL);
            }
            int minute = (int) ((end.toLocalTime().toSecondOfDay() - MarketState.OPEN.toSecondOfDay() - 1) / 60 / span * span);
            while (out.size() < count) {
                ZonedDateTime start = d.atTime(MarketState.OPEN).atZone(MarketState.SEOUL).plusMinutes(minute);
                ZonedDateTime stop = start.plusMinutes(span).isAfter(end) ? end : start.plusMinutes(span);
                long open = s.priceAt(code, start.plusSeconds(1)), hi = open, lo = open, vol = 0;
                for (ZonedDateTime m = start.plusMinutes(1); !m.isAfter(stop); m = m.plusMinutes(1)) {
                    long p = s.priceAt(code, m);
                    hi = Math.max(hi, p); lo = Math.min(lo, p); vol += s.minuteVolume(code, m);
                }
                long close = s.priceAt(code, stop);
                out.add(new Object[]{start.format(STAMP), open, Math.max(hi, close), Math.min(lo, close), close, vol});
                minute -= span;
                if (minute < 0) {
                    d = s.lastTradingDay(d.minusDays(1));
                    end = d.atTime(MarketState.CLOSE).atZone(MarketState.SEOUL);
                    minute = (MarketState.CLOSE.toSecondOfDay() - MarketState.OPEN.toSecondOfDay() - 1) / 60 / span * span;
                }
            }
            return out;
        }
        LocalDate d = s.lastTradingDay(now.toLocalDate());
        if (d.equals(now.toLocalDate()) && !now.toLocalTime().isAfter(MarketState.OPEN)) d = s.lastTradingDay(d.minusDays(1));
        Object[] period = null;
        long key = Long.MIN_VALUE;
        for (; out.size() < count || period != null; d = s.lastTradingDay(d.minusDays(1))) {
            long k = "week".equals(unit) ? d.get(IsoFields.WEEK_BASED_YEAR) * 100L + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                    : "month".equals(unit) ? d.getYear() * 100L + d.getMonthValue() : d.toEpochDay();
            if (period != null && k != key) {
                out.add(period);
                period = null;
                if (out.size() >= count) break;
            }
            long[] bar = s.dayBar(code, d, now);
            if (period == null) {
                period = new Object[]{d.format(YMD), bar[0], bar[1], bar[2], bar[3], bar[4]};
                key = k;
            } else {
                period[0] = d.format(YMD);
                period[1] = bar[0];
                period[2] = Math.max((long) period[2], bar[1]);
                period[3] = Math.min((long) period[3], bar[2]);
                period[5] = (long) period[5] + bar[4];
            }
        }
        return out;
    }

    /** Rows [from, from+size) of a list; the next key is the following index, "" on the last page. */
    static String[] page(int total, String key, int size) {
        int from = key.isBlank() ? 0 : Integer.parseInt(key.trim());
        int to = Math.min(total, from + size);
        return new String[]{String.valueOf(from), String.valueOf(to), to < total ? String.valueOf(to) : ""};
    }

}
