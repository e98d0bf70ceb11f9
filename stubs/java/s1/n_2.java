// Stand-in for androidx.webkit's WebMessageCompat (i = payload type, j = payload).
package s1;

public class n_2 {
    public final int i;
    public final Object j;

    public n_2(String data) {
        i = 0;
        j = data;
    }

    public n_2(byte[] data) {
        i = 1;
        j = data;
    }
}
