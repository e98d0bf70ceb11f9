package app.timeouts;

import app.billing.BillingManager;

/** Ends a purchases query that got no answer in time, and falls back. */
public final class QueryTimeoutTask implements Runnable {
    public final BillingManager billing;
    public final long sessionId;

    public QueryTimeoutTask(BillingManager billing, long sessionId, int kind) {
        this.billing = billing;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        if (!billing.querying || billing.ticker.count != sessionId) return;
        billing.querying = false;
        billing.ticker.tick();
        billing.fallback.run();
    }
}
