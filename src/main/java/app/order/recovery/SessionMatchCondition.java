/*
 * Condition that holds only while a wrapped condition holds and the preparation's session still
 * reports the expected context key.
 */
package app.order.recovery;

import java.util.function.BooleanSupplier;

public final class SessionMatchCondition implements BooleanSupplier {
    public final BooleanSupplier condition;
    public final String expectedSession;
    public final AutoPreparationTask preparation;

    public SessionMatchCondition(BooleanSupplier condition, String expectedSession, AutoPreparationTask preparation) {
        this.condition = condition;
        this.expectedSession = expectedSession;
        this.preparation = preparation;
    }

    @Override
    public final boolean getAsBoolean() {
        // Short-circuits, so the context key is not read when the wrapped condition is false.
        return condition.getAsBoolean() && expectedSession.equals(preparation.session.contextKey());
    }
}
