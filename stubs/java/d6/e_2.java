// Stand-in for jsoup's SimpleBufferedInput: the wrapped stream.
package d6;

public final class e_2 {
    public final java.io.InputStream in;

    public e_2(java.io.InputStream in) {
        this.in = in;
    }
}
