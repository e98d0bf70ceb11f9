// Stand-in for a GMS client implementation.
package o3;

public class c_2 extends m3.h_2 {

    public c_2(android.content.Context context, android.os.Looper looper, o2.n_2 settings, m3.n_2 builder, l3.i_2 connected, l3.i_2 failed) {
    }

    @Override
    public Object t() {
        return null;
    }
}
