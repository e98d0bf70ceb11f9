// Stand-in for androidx.webkit's WebViewFeatureInternal entry WEB_MESSAGE_ARRAY_BUFFER.
package app.profile;

public class l_2 {
    public static final l_2 a = new l_2();

    public boolean b() {
        return false;
    }
}
