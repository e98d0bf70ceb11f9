// Stands in for a Mobile Ads SDK ping request.
package com.google.android.gms.internal.ads;

public class lq0 {
    public yp0 a;
    public Unit b;
    public it0 c;
    public gt0 d;
    public ds0 e;

    public static class Unit {
        public String b;
    }
}
