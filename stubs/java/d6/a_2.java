// Stand-in for jsoup's ControllableInputStream.
package d6;

public final class a_2 extends java.io.FilterInputStream {
    public static int o;

    public a_2(e_2 input) {
        super(input.in);
    }
}
