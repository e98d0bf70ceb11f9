package app.market;

/**
 * Rate-limit variant of BrokerErrorException; both arguments go unchanged to the parent.
 */
public final class KisRateLimitException extends BrokerErrorException {
    public KisRateLimitException(String s, boolean z) {
        super(s, z);
    }
}
