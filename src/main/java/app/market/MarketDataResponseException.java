/*
 * Reports a failed shared market-data response as an IOException, keeping its status code as a
 * field.
 */
package app.market;

import app.text.TextFormatter;

import java.io.IOException;

public final class MarketDataResponseException extends IOException {
    public final int statusCode;

    public MarketDataResponseException(int statusCode) {
        super(TextFormatter.concat("공통 시장데이터 응답 ", statusCode));
        this.statusCode = statusCode;
    }
}
