// Stands in for the Play Billing test-companion override service interface.
package com.google.android.gms.internal.play_billing;

public interface j_2 {
}
