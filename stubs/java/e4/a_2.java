// Stand-in for androidx.profileinstaller's DiagnosticsCallback.
package e4;

public interface a_2 {
    void g();

    void h(int code, Object data);
}
