/*
 * Stands in for a real exchange with a synthetic one: every price is a fixed function of code and
 * date, the instruments are generated, and the holiday set covers a single year, so outside it
 * only weekends are closed.
 */
package stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The one shared state of the local servers. Prices follow a path fixed by code and date, moving through the
 * Seoul trading day (09:00-15:30); orders change cash and holdings when they fill.
 */
public final class MarketState {
    public static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    public static final LocalTime OPEN = LocalTime.of(9, 0), CLOSE = LocalTime.of(15, 30);

    public static final class Instrument {
        public final String code, name, market, sector;
        public final long base, shares;
        Instrument(String code, String name, String market, String sector, long base, long shares) {
            this.code = code; this.name = name; this.market = market; this.sector = sector; this.base = base; this.shares = shares;
        }
    }

    public static final class Holding { public long qty; public double avgPrice; }

    public static final class Account {
        public final String broker, number;
        public long cash = 50_000_000L;
        public final Map<String, Holding> holdings = new LinkedHashMap<>();
        Account(String broker, String number) { this.broker = broker; this.number = number; }
    }

    public static final class Order {
        public String broker, account, no, branch = "06010", code, side, type, exchange, originalNo = "";
        public long qty, price, filled, cancelled, rejected, filledAmount;
        public ZonedDateTime time;
        public boolean cancelOrder;
        public long remaining() { return qty - filled - cancelled - rejected; }
        public long avgFillPrice() { return filled == 0 ? 0 : filledAmount / filled; }
    }

    public static final class Fill {
        public final Order order; public final long qty, price; public final ZonedDateTime time;
        Fill(Order order, long qty, long price, ZonedDateTime time) { this.order = order; this.qty = qty; this.price = price; this.time = time; }
    }

    public static final class News {
        public final String id, title, link, description, author; public final ZonedDateTime published;
        News(String id, String title, String link, String description, String author, ZonedDateTime published) {
            this.id = id; this.title = title; this.link = link; this.description = description; this.author = author; this.published = published;
        }
    }

    public final Map<String, Instrument> instruments = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final Set<LocalDate> holidays = Set.of(LocalDate.of(2026, 1, 1), LocalDate.of(2026, 2, 16), LocalDate.of(2026, 2, 17),
            LocalDate.of(2026, 2, 18), LocalDate.of(2026, 3, 2), LocalDate.of(2026, 5, 1), LocalDate.of(2026, 5, 5), LocalDate.of(2026, 5, 25),
            LocalDate.of(2026, 6, 3), LocalDate.of(2026, 8, 17), LocalDate.of(2026, 9, 24), LocalDate.of(2026, 9, 25),
            LocalDate.of(2026, 10, 5), LocalDate.of(2026, 10, 9), LocalDate.of(2026, 12, 25), LocalDate.of(2026, 12, 31));
    public volatile long clockOffsetMillis;
    /** A test's switch: the next KIS order is placed, then its answer is lost (a 504 from the gateway). */
    public volatile boolean loseNextOrderAnswer;
    public String latestVersion = "11.7";
    public int latestVersionCode = 272;
    private final AtomicLong orderSeq = new AtomicLong(1000);

    private static final String[] SECTORS = {"반도체", "자동차", "화학", "금융", "바이오", "인터넷", "철강", "유통", "건설", "통신"};

    MarketState() {
        String[][] named = {{"005930", "삼성전자", "KOSPI", "반도체", "71000"}, {"000660", "SK하이닉스", "KOSPI", "반도체", "182000"},
            {"005380", "현대차", "KOSPI", "자동차", "235000"}, {"035420", "NAVER", "KOSPI", "인터넷", "188000"},
            {"051910", "LG화학", "KOSPI", "화학", "372000"}, {"105560", "KB금융", "KOSPI", "금융", "78000"},
            {"247540", "에코프로비엠", "KOSDAQ", "화학", "201000"}, {"196170", "알테오젠", "KOSDAQ", "바이오", "312000"},
            {"035900", "JYP Ent.", "KOSDAQ", "유통", "64000"}, {"293490", "카카오게임즈", "KOSDAQ", "인터넷", "21000"}};
        for (String[] n : named) add(n[0], n[1], n[2], n[3], Long.parseLong(n[4]));
        for (int i = 0; instruments.size() < 1100; i++) {
            String market = i % 2 == 0 ? "KOSPI" : "KOSDAQ";
            String code = String.format("%06d", 100000 + i * 37 % 800000 + (i % 2 == 0 ? 0 : 1));
            if (instruments.containsKey(code)) continue;
            add(code, (market.equals("KOSPI") ? "코스피" : "코스닥") + "종목" + i, market, SECTORS[i % SECTORS.length], 1000 + (i * 7919L % 200) * 500);
        }
        for (int i = 0; i < 6; i++) {
            ZonedDateTime t = now().minusMinutes(17L * i + 3);
            Instrument ins = instruments.values().toArray(new Instrument[0])[i];
            news.add(new News("mk" + (1000 + i), ins.name + " 주가 " + (change(ins.code, t) >= 0 ? "상승" : "하락") + " 마감 전망",
                    "https://www.mk.co.kr/news/stock/" + (11000000 + i), ins.name + " 관련 시황", "매일경제", t));
        }
    }

    public final List<News> news = new ArrayList<>();

    private void add(String code, String name, String market, String sector, long base) {
        instruments.put(code, new Instrument(code, name, market, sector, base, 5_000_000L + Math.abs(code.hashCode() % 900) * 1_000_000L));
    }

    public ZonedDateTime now() { return ZonedDateTime.now(SEOUL).plusNanos(clockOffsetMillis * 1_000_000L); }

    /** Moves this state's clock (not the app's) so that now() reads t. */
    public void setClock(ZonedDateTime t) { clockOffsetMillis = java.time.Duration.between(ZonedDateTime.now(SEOUL), t).toMillis(); }

    /** A time inside the latest regular session (today's when today trades). */
    public ZonedDateTime sessionTime(LocalTime t) { return lastTradingDay(ZonedDateTime.now(SEOUL).toLocalDate()).atTime(t).atZone(SEOUL); }

    public Instrument instrument(String code) {
        Instrument ins = instruments.get(code.startsWith("A") && code.length() == 7 ? code.substring(1) : code);
        if (ins == null) throw new IllegalArgumentException("unknown code " + code);
        return ins;
    }

    // ---- calendar and prices ----
    /** The exchange's calendar; today also trades when the app's calendar says so (a test that pins today as a session day). */
    public boolean isTradingDay(LocalDate d) {
        if (d.equals(LocalDate.now(SEOUL)) && com.jalrorio.mobile.model.KoreaTradingCalendar.isPotentialTradingDay(d)) return true;
        return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY && !holidays.contains(d);
    }

    public LocalDate lastTradingDay(LocalDate d) {
        while (!isTradingDay(d)) d = d.minusDays(1);
        return d;
    }

    private static double phase(String code) { return (code.hashCode() & 0xffff) / 6553.6; }

    /** Official close of a trading day. */
    public long close(String code, LocalDate d) {
        d = lastTradingDay(d);
        double n = d.toEpochDay(), h = phase(code);
        double level = 1 + 0.12 * Math.sin(n * 0.05 + h) + 0.04 * Math.sin(n * 0.9 + 2 * h);
        return tick(instrument(code).base * level);
    }

    public long prevClose(String code, LocalDate d) { return close(code, lastTradingDay(d).minusDays(1)); }

    /** Price at a moment: the previous close before the open, moving to the day's close by 15:30. */
    public long priceAt(String code, ZonedDateTime t) {
        LocalDate d = t.toLocalDate();
        if (!isTradingDay(d) || !t.toLocalTime().isAfter(OPEN)) return isTradingDay(d) ? prevClose(code, d) : close(code, d);
        if (!t.toLocalTime().isBefore(CLOSE)) return close(code, d);
        double f = (t.toLocalTime().toSecondOfDay() - OPEN.toSecondOfDay()) / (double) (CLOSE.toSecondOfDay() - OPEN.toSecondOfDay());
        long prev = prevClose(code, d), close = close(code, d);
        double wave = 0.006 * Math.sin(f * 40 + phase(code)) * Math.sin(Math.PI * f);
        return tick((prev + (close - prev) * f) * (1 + wave));
    }

    public long price(String code) { return priceAt(code, now()); }

    public double change(String code, ZonedDateTime t) {
        long prev = prevClose(code, t.toLocalDate());
        return Math.round((priceAt(code, t) - prev) * 10000.0 / prev) / 100.0;
    }

    /** {open, high, low, close, volume} of one day up to time t (whole day when t is after the close). */
    public long[] dayBar(String code, LocalDate d, ZonedDateTime t) {
        ZonedDateTime start = d.atTime(OPEN).atZone(SEOUL);
        ZonedDateTime end = t.toLocalDate().equals(d) && t.toLocalTime().isBefore(CLOSE) ? t : d.atTime(CLOSE).atZone(SEOUL);
        long open = priceAt(code, start.plusMinutes(1)), hi = open, lo = open, vol = 0;
        for (ZonedDateTime m = start.plusMinutes(1); !m.isAfter(end); m = m.plusMinutes(10)) {
            long p = priceAt(code, m);
            hi = Math.max(hi, p); lo = Math.min(lo, p); vol += minuteVolume(code, m) * 10;
        }
        long c = priceAt(code, end);
        return new long[]{open, Math.max(hi, c), Math.min(lo, c), c, vol};
    }

    public long minuteVolume(String code, ZonedDateTime t) {
        return 100 + Math.abs((code.hashCode() * 31L + t.toLocalTime().toSecondOfDay() / 60 + t.toLocalDate().toEpochDay() * 7) % 900);
    }

    /** Upper price limit: previous close +30 %, tick rounded down. */
    public long upperLimit(String code, LocalDate d) {
        double raw = prevClose(code, d) * 1.3;
        long tick = tickSize(raw);
        return (long) Math.floor(raw / tick) * tick;
    }

    public static long tickSize(double p) {
        return p < 2000 ? 1 : p < 5000 ? 5 : p < 20000 ? 10 : p < 50000 ? 50 : p < 200000 ? 100 : p < 500000 ? 500 : 1000;
    }

    public static long tick(double p) { long t = tickSize(p); return Math.max(t, Math.round(p / t) * t); }

    /** Index level (KOSPI or KOSDAQ) at t: the mean change of its members applied to a base level. */
    public double indexAt(String market, ZonedDateTime t) {
        double base = "KOSPI".equals(market) ? 2650 : 860;
        return Math.round(base * (1 + changeOf(market, t) / 100) * 100) / 100.0;
    }

    public double indexPrevClose(String market, LocalDate d) {
        return indexAt(market, lastTradingDay(d).minusDays(1).atTime(16, 0).atZone(SEOUL));
    }

    /** Mean move (%) of the first 50 members of a market against their close 30 days earlier: drives the index. */
    public double changeOf(String market, ZonedDateTime t) {
        double sum = 0; int n = 0;
        for (Instrument ins : instruments.values()) {
            if (!ins.market.equals(market) || n >= 50) continue;
            double prev = close(ins.code, t.toLocalDate().minusDays(30));
            sum += (priceAt(ins.code, t) - prev) / prev; n++;
        }
        return Math.round(sum / n * 10000) / 100.0;
    }

    /** Net buying of {individuals, foreigners, institutions} in million won for a market and day up to t. */
    public long[] flows(String market, ZonedDateTime t) {
        double c = changeOf(market, t);
        long foreign = Math.round(c * 180_000), inst = Math.round(c * 70_000 + t.toLocalDate().getDayOfMonth() * 1_000);
        return new long[]{-(foreign + inst), foreign, inst};
    }

    // ---- KOSPI200 futures (day 08:45-15:45, night 18:00-06:00) ----
    private static final String YEAR_CODES = "0123456789ABCDEFGHJKLMNPQRSTVWXYZ";

    /** Front quarterly contract month (expiry on the second Thursday) for a date, as {year, month}. */
    public static int[] frontContract(LocalDate d) {
        for (int m = 3; m <= 12; m += 3) {
            LocalDate first = LocalDate.of(d.getYear(), m, 1);
            LocalDate expiry = first.plusDays((11 - first.getDayOfWeek().getValue()) % 7 + 7L);
            if (!d.isAfter(expiry)) return new int[]{d.getYear(), m};
        }
        return new int[]{d.getYear() + 1, 3};
    }

    /** The codes the front contract goes by: short (A0yymm), REST (101Ymm) and realtime (101YM000). */
    public static List<String> frontCodes(LocalDate d) {
        int[] c = frontContract(d);
        char y = YEAR_CODES.charAt(Math.floorMod(c[0] - 1996, YEAR_CODES.length()));
        char m = (char) (c[1] <= 9 ? '0' + c[1] : 'A' + c[1] - 10);
        return List.of(String.format("A0%02d%02d", c[0] - 2010, c[1]), String.format("101%c%02d", y, c[1]), "101" + y + m + "000");
    }

    /** Futures price at t: the KOSPI level scaled to KOSPI200 with a small basis, in 0.05 steps. */
    public double futuresAt(ZonedDateTime t) {
        double raw = indexAt("KOSPI", t) * 0.1335 * (1 + 0.002 * Math.sin(t.toEpochSecond() / 1800.0));
        return Math.round(raw * 20) / 20.0;
    }

    // ---- accounts and orders ----
    public synchronized Account account(String broker, String number) {
        return accounts.computeIfAbsent(broker + "|" + number, k -> new Account(broker, number));
    }

    public synchronized String issueToken(String broker, String appKey) {
        String token = broker + "-" + UUID.randomUUID();
        tokens.put(token, appKey);
        return token;
    }

    public synchronized boolean validToken(String token) { return tokens.containsKey(token); }

    public synchronized long reserved(Account a) {
        long sum = 0;
        for (Order o : orders) {
            if (o.account.equals(a.number) && o.broker.equals(a.broker) && "BUY".equals(o.side) && !o.cancelOrder)
                sum += o.remaining() * (o.price > 0 ? o.price : upperLimit(o.code, o.time.toLocalDate()));
        }
        return sum;
    }

    public synchronized long buyingPower(Account a) { return Math.max(0, a.cash - reserved(a)); }

    /** Places an order; throws IllegalArgumentException with the reason when it is refused. */
    public synchronized Order place(String broker, String account, String code, String side, String type, long qty, long price, String exchange) {
        Instrument ins = instrument(code);
        Account a = account(broker, account);
        if (qty <= 0) throw new IllegalArgumentException("주문수량 오류");
        if ("LIMIT".equals(type) && price <= 0) throw new IllegalArgumentException("주문단가 오류");
        // No order price is checked against the daily limits or the tick size here, unlike the
        // exchange, which refuses such orders.
        if ("BUY".equals(side) && qty * (price > 0 ? price : upperLimit(ins.code, now().toLocalDate())) > buyingPower(a))
            throw new IllegalArgumentException("주문가능금액을 초과 했습니다");
        if ("SELL".equals(side)) {
            Holding h = a.holdings.get(ins.code);
            long selling = 0;
            for (Order o : orders) if (o.account.equals(account) && o.code.equals(ins.code) && "SELL".equals(o.side) && !o.cancelOrder) selling += o.remaining();
            if (h == null || h.qty - selling < qty) throw new IllegalArgumentException("주문가능수량을 초과 했습니다");
        }
        Order o = new Order();
        o.broker = broker; o.account = account; o.no = String.valueOf(orderSeq.incrementAndGet()); o.code = ins.code;
        o.side = side; o.type = type; o.qty = qty; o.price = "MARKET".equals(type) ? 0 : price; o.exchange = exchange; o.time = now();
        orders.add(o);
        match();
        return o;
    }

    /** Cancels the remainder of an open order; returns the cancel order (its own number). */
    public synchronized Order cancel(String broker, String account, String orderNo) {
        match();
        Order target = null;
        for (Order o : orders) if (o.broker.equals(broker) && o.account.equals(account) && o.no.equals(orderNo) && !o.cancelOrder) target = o;
        if (target == null) throw new IllegalArgumentException("원주문번호가 존재하지 않습니다");
        if (target.remaining() <= 0) throw new IllegalArgumentException("정정취소가능수량이 없습니다");
        Order c = new Order();
        c.broker = broker; c.account = account; c.no = String.valueOf(orderSeq.incrementAndGet()); c.code = target.code;
        c.side = target.side; c.type = target.type; c.qty = target.remaining(); c.exchange = target.exchange; c.time = now();
        c.cancelOrder = true; c.originalNo = target.no; c.filled = c.qty;
        target.cancelled += target.remaining();
        orders.add(c);
        return c;
    }

    /** Fills open orders the market reaches: market orders at once in session, limits when the price crosses. */
    public synchronized void match() {
        ZonedDateTime t = now();
        if (!isTradingDay(t.toLocalDate()) || t.toLocalTime().isBefore(OPEN) || t.toLocalTime().isAfter(CLOSE)) return;
        for (Order o : orders) {
            if (o.cancelOrder || o.remaining() <= 0) continue;
            long p = price(o.code);
            boolean crosses = "MARKET".equals(o.type) || ("BUY".equals(o.side) ? p <= o.price : p >= o.price);
            if (!crosses) continue;
            long qty = o.remaining(), at = "MARKET".equals(o.type) ? p : o.price;
            Account a = account(o.broker, o.account);
            Holding h = a.holdings.computeIfAbsent(o.code, k -> new Holding());
            if ("BUY".equals(o.side)) {
                h.avgPrice = (h.avgPrice * h.qty + at * qty) / (h.qty + qty); h.qty += qty; a.cash -= at * qty;
            } else {
                h.qty -= qty; a.cash += at * qty;
                if (h.qty == 0) a.holdings.remove(o.code);
            }
            o.filled += qty; o.filledAmount += at * qty;
            fills.add(new Fill(o, qty, at, t));
        }
    }

    public synchronized List<Order> orders(String broker, String account, LocalDate from, LocalDate to) {
        match();
        List<Order> out = new ArrayList<>();
        for (Order o : orders) {
            LocalDate d = o.time.toLocalDate();
            if (o.broker.equals(broker) && o.account.equals(account) && !d.isBefore(from) && !d.isAfter(to)) out.add(o);
        }
        return out;
    }
}
