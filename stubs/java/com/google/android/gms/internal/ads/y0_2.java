// Stands in for a Mobile Ads SDK overlay state.
package com.google.android.gms.internal.ads;

import java.util.HashMap;

public class y0_2 {
    public String i;
    public Object j;
    public boolean h;

    public void f(String event, HashMap params) {
    }
}
