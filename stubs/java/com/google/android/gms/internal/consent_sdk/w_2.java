// Stands in for the UMP privacy-options form controller: consent is not required, so there is no form.
package com.google.android.gms.internal.consent_sdk;

import com.google.android.gms.internal.play_billing.ListingMaster;

public class w_2 {
    public int a;
    public ListingMaster b;
    public Object c;

    public w_2(ListingMaster activityHolder, Object onChange) {
        this.b = activityHolder;
        this.c = onChange;
    }

    /** Whether privacy options are required: never. */
    public boolean c() {
        return false;
    }

    /** Moves to a state and tells the screen. */
    public void b(int state) {
        this.a = state;
        ((Runnable) c).run();
    }
}
