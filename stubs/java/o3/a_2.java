// Stand-in for a GMS service proxy (binder stub).
package o3;

public class a_2 extends com.google.android.gms.internal.ads.xh {
}
