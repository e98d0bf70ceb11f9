/*
 * Pairs a clock with a map from Priority to FlagsHelper settings and derives retry delays from
 * them. Equality, hash code and text form all use both fields.
 */
package app.bootstrap;

import ads.util.AdUtils;
import app.priority.Priority;
import java.util.HashMap;

public final class SchedulerConfig {
    public final AdUtils clock;
    public final HashMap values;

    public SchedulerConfig(AdUtils clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    /**
     * The delay is 3^(attemptNumber-1) times baseDelay times a factor of at least 1. It is kept no
     * shorter than the time left until nextEligibleTime and no longer than maxDelay. With
     * baseDelay 10000 and attemptNumber 2 the factor is 1, giving 30000 before clamping; a smaller
     * baseDelay of 1000 raises the factor to about 1.33. With attemptNumber 1, log(0) is negative
     * infinity, so the factor is 1 and the delay is baseDelay. A priority missing from values
     * throws NullPointerException.
     */
    public final long computeBackoff(Priority priority, long nextEligibleTime, int attemptNumber) {
        long now = nextEligibleTime - this.clock.currentTime();
        bootstrap.FlagsHelper backoffWindow = (bootstrap.FlagsHelper) this.values.get(priority);
        long backoffDelay = backoffWindow.baseDelay;
        int attempt = attemptNumber - 1;
        long base = backoffDelay > 1 ? backoffDelay : 2L;
        double jitter = Math.max(1.0, Math.log(10000.0) / Math.log(base * attempt));
        double delayFactor = Math.pow(3.0, attempt) * backoffDelay * jitter;
        return Math.min(Math.max((long) delayFactor, now), backoffWindow.maxDelay);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SchedulerConfig config) {
            return this.clock.equals(config.clock) && this.values.equals(config.values);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = this.clock.hashCode() ^ 1000003;
        return hash * 1000003 ^ this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
