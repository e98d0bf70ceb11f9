package app.market;

/**
 * Rate-limit variant of KisApiException; both arguments go unchanged to the parent.
 */
public final class KisRateLimitException extends KisApiException {
    public KisRateLimitException(String s, boolean z) {
        super(s, z);
    }
}
