// Stands in for the datatransport scheduler's per-priority backoff config.
package bootstrap;

import java.util.Set;

public final class FlagsHelper {
    public final long baseDelay;
    public final long maxDelay;
    public final Set flags;

    public FlagsHelper(long baseDelay, long maxDelay, Set flags) {
        this.baseDelay = baseDelay;
        this.maxDelay = maxDelay;
        this.flags = flags;
    }
}
