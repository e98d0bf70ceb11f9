// Stand-in for a numbered library value/provider holder (Kotlin default value; datatransport scheduler provider).
package api;

public class ApiResponse {
    public final int kind;

    public ApiResponse(int kind, Object a, Object b, Object c) {
        this.kind = kind;
    }

    public Object get() {
        return null;
    }
}
