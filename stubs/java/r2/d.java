// Stand-in for a GMA overlay holder (k = its web view).
package r2;

public class d {
    public com.google.android.gms.internal.ads.j00 k;
}
