/*
 * Tests objects against one position's ticker. Kind 0 keeps buy plan items for that ticker, and
 * any other kind keeps portfolio targets with the same ticker.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PortfolioTarget;
import com.jalrorio.mobile.model.Position;

import java.util.function.Predicate;

public final class PositionMatcher implements Predicate {
    public final int kind;
    public final Position position;
    public PositionMatcher(Position p, int kind) { this.position = p; this.kind = kind; }
    @Override public final boolean test(Object o) {
        switch (kind) {
            case 0: return "매수".equals(((OrderPlanItem) o).side) && position.ticker.equals(((OrderPlanItem) o).ticker);
            default: return position.ticker.equals(((PortfolioTarget) o).ticker);
        }
    }
}
