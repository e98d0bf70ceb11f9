// Stands in for Play Billing's purchases-query timeout: answers SERVICE_TIMEOUT with no purchases.
package r2;

import java.util.ArrayList;

import app.tasks.ExpiryCleanupTask;
import billing.override.b_2;
import billing.override.d;

public class i_2 implements Runnable {
    public final ExpiryCleanupTask callback;

    public i_2(int kind, b_2 client, ExpiryCleanupTask callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onPurchasesResponse(new d(-3), new ArrayList());
    }
}
