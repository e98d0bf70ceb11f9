// Stands in for the Play Billing test-companion override service proxy.
package com.google.android.gms.internal.play_billing;

import com.google.android.gms.internal.ads.xh;

public class g_2 extends xh implements j_2 {
}
