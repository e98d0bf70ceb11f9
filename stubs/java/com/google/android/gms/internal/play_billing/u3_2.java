// Stands in for the Play Billing override-service listener.
package com.google.android.gms.internal.play_billing;

public interface u3_2 {
    void a(int responseCode);
}
