/*
 * Holds one built plan as public final references that are set once by the constructor and never
 * replaced. The lists passed in are assigned directly, so a caller holding them shares their
 * contents with this object. Only the rejections map is created here rather than passed in.
 */
package planning;

import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PortfolioTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.scoring.SectorScore;

// A built portfolio plan: its targets, order items, sector scores and candidate rejections.
public final class EventDataBuilder {
    public final String portfolioId;
    public final String strategyName;
    public final List<PortfolioTarget> targets;
    public final ArrayList<OrderPlanItem> orderItems;
    public final ArrayList<SectorScore> sectorScores;
    /**
     * Starts empty for every instance; final fixes only the reference, so entries can still be
     * added after construction.
     */
    public final HashMap<String, String> rejections = new HashMap<>();

    public EventDataBuilder(String portfolioId, String strategyName, List<PortfolioTarget> targets, ArrayList<OrderPlanItem> orderItems, ArrayList<SectorScore> sectorScores) {
        this.portfolioId = portfolioId;
        this.strategyName = strategyName;
        this.targets = targets;
        this.orderItems = orderItems;
        this.sectorScores = sectorScores;
    }
}
