// Stands in for Play Billing's alternative-billing client.
package billing.override;

import android.content.Context;

import ads.util.i_2;
import app.billing.PurchaseListener;

public class p_2 extends b_2 {
    public p_2(i_2 pending, Context context, PurchaseListener listener, a_2 builder) {
        super(pending, context, listener, builder);
    }

    public p_2(i_2 pending, Context context, a_2 builder) {
        super(pending, context, builder);
    }
}
