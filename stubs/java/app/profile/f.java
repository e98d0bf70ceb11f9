// Stand-in for androidx.webkit's WebMessagePortImpl (holds the boundary port).
package app.profile;

public class f {
    public Object i;

    public f(int kind) {
    }
}
