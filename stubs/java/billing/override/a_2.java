// Stands in for Play Billing's BillingClient.Builder.
package billing.override;

import android.content.Context;

import ads.util.i_2;
import app.billing.PurchaseListener;

public class a_2 {
    public i_2 a;
    public PurchaseListener c;
    public boolean d;

    public a_2(Context context) {
    }

    /** Whether the alternative-billing client is wanted: never. */
    public boolean a() {
        return false;
    }
}
