/*
 * Checks the trading rules in the model classes directly. These cover the Korea trading calendar,
 * the KRX and NXT session phases, how momentum affects entry, sector buy capacity, order request
 * validation, auto order quantity limits, credential normalization and the loading of app
 * resources.
 */
package com.jalrorio.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import com.avs.aaa.R;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules that the model classes give the trading jobs, read as the app reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TradingRulesTest {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    @Test
    public void tradingCalendarClosesWeekendsAndListedHolidays() {
        // 15 December 2026 is a Tuesday, so it can be a trading day. The 19th is a Saturday. The
        // other dates are on the holiday list.
        assertTrue(KoreaTradingCalendar.isPotentialTradingDay(LocalDate.of(2026, 12, 15)));
        assertFalse(KoreaTradingCalendar.isPotentialTradingDay(LocalDate.of(2026, 12, 19)));
        assertFalse(KoreaTradingCalendar.isPotentialTradingDay(LocalDate.of(2026, 12, 25)));
        assertFalse(KoreaTradingCalendar.isPotentialTradingDay(LocalDate.of(2026, 5, 1)));
        assertFalse(KoreaTradingCalendar.isPotentialTradingDay(LocalDate.of(2026, 12, 31)));
        // localStatus also reports 17 February 2026 as closed.
        assertFalse(KoreaTradingCalendar.localStatus(LocalDate.of(2026, 2, 17)).open);
    }

    @Test
    public void sessionPhasesFollowTheKrxAndNxtTimetable() {
        assertEquals(KoreaMarketSession.Phase.NXT_PRE, phase(8, 10, 0));
        // At 09:00:10 only KRX trades. By 09:00:30 the phase has changed to SOR_MAIN.
        assertEquals(KoreaMarketSession.Phase.KRX_ONLY, phase(9, 0, 10));
        assertEquals(KoreaMarketSession.Phase.SOR_MAIN, phase(9, 0, 30));
        assertEquals(KoreaMarketSession.Phase.KRX_CLOSE_AUCTION, phase(15, 25, 0));
        assertEquals(KoreaMarketSession.Phase.CLOSED, phase(20, 0, 0));
    }

    @Test
    public void overheatedRisesWeighLessThanSmallerRises() {
        // A rise of 8.5 gets a smaller factor than a rise of 7.0, and a rise of 10.0 gets zero.
        assertTrue(RecommendationPolicy.entryMomentumFactor(8.5) < RecommendationPolicy.entryMomentumFactor(7.0));
        assertEquals(0.0, RecommendationPolicy.entryMomentumFactor(10.0), 1e-9);
    }

    @Test
    public void aHeldFinancialNameAndItsPendingBuyFillTheSectorBudget() {
        List<Position> held = List.of(new Position("900001", "가나증권", 10, 10_000, 100_000, 0, 0));
        // The budget is 0.3 × 10,000,000 = 3,000,000. Subtracting the 100,000 held gives
        // 2,900,000, and subtracting a further 500,000 pending buy gives 2,400,000.
        assertEquals(2_900_000L, PortfolioSafetyPolicy.buyCapacity("900001", held, Map.of(), 10_000_000L, 0.3, t -> "미분류"));
        assertEquals(2_400_000L, PortfolioSafetyPolicy.buyCapacity("900001", held, Map.of("900001", 500_000L),
                10_000_000L, 0.3, t -> "미분류"));
    }

    @Test
    public void orderRequestReportsTheFirstFailingCheck() {
        // With a null side, spaces around the code and the last flag true, the request still
        // passes every check.
        assertEquals("", new OrderRequest(null, " 005930 ", 1, 0, true).validationError());
        // A 5-digit code fails the code check first, even though quantity and price are valid.
        assertEquals("종목코드를 확인하세요.",
                new OrderRequest(OrderRequest.Side.SELL, "59300", 1, 1000, false).validationError());
        assertEquals("주문수량은 1주 이상이어야 합니다.",
                new OrderRequest(OrderRequest.Side.BUY, "005930", 0, 1000, false).validationError());
        // With the last flag false, a price of 0 fails the limit-price check.
        assertEquals("지정가 주문가격을 입력하세요.",
                new OrderRequest(OrderRequest.Side.BUY, "005930", 3, 0, false).validationError());
    }

    @Test
    public void autoOrderQuantitiesKeepTheTwoShareMinimum() {
        // An automatic buy of 1 share is refused. A sell of 1 is allowed with arguments (1, 1) but
        // refused with (1, 5).
        assertFalse(AutoOrderQuantityPolicy.allowedAutoBuy(1));
        assertTrue(AutoOrderQuantityPolicy.allowedAutoSell(1, 1));
        assertFalse(AutoOrderQuantityPolicy.allowedAutoSell(1, 5));
        assertTrue(AutoOrderQuantityPolicy.canSplitBuy(5, 50, 1));
        assertFalse(AutoOrderQuantityPolicy.canSplitBuy(4, 30, 1));
    }

    @Test
    public void credentialsAreNormalisedAndTheAppResourcesLoad() {
        // The account number loses its spaces and hyphen. The app key loses spaces and the tab
        // inside it.
        assertEquals("12345678", CredentialInputPolicy.normalize(" 1234-5678 ", CredentialInputPolicy.Kind.ACCOUNT));
        assertEquals("PSabc", CredentialInputPolicy.normalize(" PS a\tbc ", CredentialInputPolicy.Kind.APP_KEY));
        Context context = RuntimeEnvironment.getApplication();
        // Reading a string resource shows that the app's R resources load in this test
        // environment.
        assertEquals("androidx.startup", context.getString(R.string.androidx_startup));
    }

    /**
     * Every phase is looked up on Tuesday 15 December 2026 in Seoul time, so only the time of day
     * varies.
     */
    private static KoreaMarketSession.Phase phase(int hour, int minute, int second) {
        return KoreaMarketSession.phaseAt(ZonedDateTime.of(2026, 12, 15, hour, minute, second, 0, SEOUL));
    }
}
