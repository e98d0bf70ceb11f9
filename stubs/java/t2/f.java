// Stand-in for a GMA network-log singleton (b).
package t2;

public final class f {
    public static final f b = new f();
    public static boolean c;
}
