/*
 * Turns a broker message into a typed exception when it carries one of six listed codes, so
 * callers can tell retryable failures from others.
 */
package app.market;

import app.text.TextFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrokerErrorException extends Exception {
    public final boolean retryable;

    public BrokerErrorException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    /**
     * Returns null for a null message or no match; "x · EGW00201 · busy" yields a message rebuilt
     * from "EGW00201" and "busy", with retryable taken from KrxSupport.isRateLimitCode.
     */
    public static BrokerErrorException fromMessage(String message) {
        if (message == null) return null;
        Matcher matcher = Pattern.compile(
                        "(?:^| · )(EGW00201|EGW00215|40030000|40580000|40910000|41050000)"
                                + " · (.+)$")
                .matcher(message);
        if (!matcher.find()) return null;
        String code = matcher.group(1);
        return new BrokerErrorException(TextFormatter.builderOf(code, " · ")
                .append(matcher.group(2)).toString(), KrxSupport.isRateLimitCode(code));
    }
}
