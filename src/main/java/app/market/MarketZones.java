/*
 * Holds the Seoul time zone constant shared by market-time calculations.
 */
package app.market;

import java.time.ZoneId;

public abstract class MarketZones {
    public static final ZoneId SEOUL_ZONE=ZoneId.of("Asia/Seoul");
}
