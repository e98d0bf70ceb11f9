// Stand-in for a Play Billing internal listener interface implemented by MultiCallbackAdapter.
package i0;

public interface d {
    void k(String s, int i, String s2, boolean z);
}
