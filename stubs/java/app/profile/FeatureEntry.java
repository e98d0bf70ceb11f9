// Stands in for androidx.webkit's WebViewFeatureInternal entries (none supported here).
package app.profile;

import java.util.HashSet;
import java.util.Set;

public class FeatureEntry {
    public static final Set entries = new HashSet();
    public String name;

    public boolean isSupportedByFramework() {
        return false;
    }

    public boolean isSupportedByWebView() {
        return false;
    }
}
