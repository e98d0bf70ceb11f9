// Stand-in for GMS ClientSettings (m = session id).
package o2;

public class n_2 {
    public Object m;
}
