/*
 * Lets scheduled work check, at the moment it runs, that the session it was created for is still
 * the current one.
 */
package app.order.recovery;

import app.alarm.ScheduleGuard;

import java.util.function.BooleanSupplier;

/** 조건이 참이고 서비스가 동작 중이며 세대 번호와 세션이 기대값 그대로일 때만 참입니다. */
public final class SessionGuard implements BooleanSupplier {
    public final TradingService owner;
    public final String expectedSession;
    public final long generation;
    public final ScheduleGuard condition;

    public SessionGuard(TradingService owner, ScheduleGuard condition, long generation, String expectedSession) {
        this.owner = owner;
        this.condition = condition;
        this.generation = generation;
        this.expectedSession = expectedSession;
    }

    @Override
    public final boolean getAsBoolean() {
        // The checks short-circuit in order, so condition runs first and the owner is queried only
        // while the earlier checks pass. A generation bumped since construction, or a different
        // contextKey, makes the result false even while auto trading runs.
        return condition.getAsBoolean()
                && owner.isAutoTradeRunning()
                && owner.sessionGeneration.get() == generation
                && expectedSession.equals(owner.contextKey());
    }
}
