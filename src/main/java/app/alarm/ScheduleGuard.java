/*
 * Answers whether a scheduled job may keep running, and is checked again before and during its
 * work. Mode 0 requires the service's current token to match the generation, auto trading to be
 * enabled and no explicit exit. Any other mode compares the generation with the work-state
 * revision, read under the state's lock, and also rejects an explicit exit.
 */
package app.alarm;

import com.jalrorio.mobile.service.AutoTradeService;

import java.util.function.BooleanSupplier;

public final class ScheduleGuard implements BooleanSupplier {

    public final int mode;
    public final AutoTradeService service;
    public final long generation;

    public ScheduleGuard(AutoTradeService service, long generation, int mode) {
        this.service = service;
        this.generation = generation;
        this.mode = mode;
    }

    @Override
    public final boolean getAsBoolean() {
        AutoTradeService service = this.service;
        long generation = this.generation;
        switch (mode) {
            case 0:
                return service.state.isCurrentToken(generation)
                    && service.store.isAutoTradeEnabled()
                    && !ScheduleChecks.isExplicitlyExited(service);
            default: {
                WorkState state = service.state;
                boolean current;
                synchronized (state) {
                    current = state.revision == generation;
                }
                return current && !ScheduleChecks.isExplicitlyExited(service);
            }
        }
    }
}
