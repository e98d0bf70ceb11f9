package app.tasks;

import java.util.List;

import app.billing.BillingManager;
import app.ui.BillingTask;
import billing.override.d;

/** Hands a purchases-query answer of one billing session to the main thread. */
public final class ExpiryCleanupTask {
    public final BillingManager billing;
    public final long sessionId;

    public ExpiryCleanupTask(BillingManager billing, long sessionId, int kind) {
        this.billing = billing;
        this.sessionId = sessionId;
    }

    public void onPurchasesResponse(d result, List purchases) {
        billing.runOnMainThread(new BillingTask(billing, sessionId, result, purchases));
    }
}
