// Stand-in for androidx.tracing's Trace helpers.
package app.tracing;

import android.os.Trace;

public final class TraceEventUtils {
    public static boolean isEnabled() {
        return Trace.isEnabled();
    }

    public static void beginSection(String name) {
        // Passes long names untruncated; androidx.tracing cuts them to 127 characters.
        Trace.beginSection(name);
    }
}
