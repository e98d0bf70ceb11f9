// Stand-in for a GMA flag-initialisation constant.
package s2;

public final class d0_2 {
    public static int b;
}
