// Stand-in for a GMA ad-format holder (a = format).
package h2;

public class g_2 {
    public Object a;
}
