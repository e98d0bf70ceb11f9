// Stands in for the Play Billing client core as the override request reads it.
package billing.override;

import android.content.Context;

import com.google.android.gms.internal.play_billing.j_2;

public class BillingClientCore {
    public j_2 overrideService;
    public Context appContext;

    public void logFailure(int reason, int operation, Object result) {
    }
}
