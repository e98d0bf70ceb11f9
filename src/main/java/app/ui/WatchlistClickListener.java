/*
 * Handles clicks on a watchlist entry, chosen by kind. Kinds 0 and 2 open the stock detail. Kind 1
 * and every kind above 2 toggle the entry's watchlist membership and show a toast. After that,
 * kind 1 redraws the scan results and the higher kinds open the stock detail.
 */
package app.ui;

import android.view.View;

import app.order.recovery.TradingService;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ScanResult;

public final class WatchlistClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final ScanResult watchEntry;

    public WatchlistClickListener(MainActivity activity, ScanResult watchEntry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.watchEntry = watchEntry;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
        this.activity.showStockDetail(this.watchEntry);
        return;
    }
            case 1: {
        TradingService service = this.activity.repository;
        // Membership is read from the database at click time, so the toggle follows the stored
        // state rather than what the row showed.
        boolean watched = service.database.isWatchlisted(this.watchEntry.ticker);
        TradingService current = this.activity.repository;
        if (watched) {
            // Removal goes through the service's unwatch, while adding upserts the entry directly
            // in the database.
            current.unwatch(this.watchEntry.ticker);
            this.activity.showToast(this.watchEntry.name + " 관심종목을 해제했습니다.");
        } else {
            current.database.upsertWatchlistEntry(this.watchEntry);
            this.activity.showToast(this.watchEntry.name + " 관심종목에 등록했습니다.");
        }
        // Redraws the list so the row shows the new membership.
        this.activity.showScanResults();
        return;
    }
            case 2: {
        this.activity.showStockDetail(this.watchEntry);
        return;
    }
            default: {
        TradingService service = this.activity.repository;
        boolean watched = service.database.isWatchlisted(this.watchEntry.ticker);
        TradingService current = this.activity.repository;
        if (watched) {
            current.unwatch(this.watchEntry.ticker);
            this.activity.showToast(this.watchEntry.name + " 관심종목을 해제했습니다.");
        } else {
            current.database.upsertWatchlistEntry(this.watchEntry);
            this.activity.showToast(this.watchEntry.name + " 관심종목에 등록했습니다.");
        }
        // Opens the detail view after the toggle instead of redrawing the list.
        this.activity.showStockDetail(this.watchEntry);
        return;
    }
        }
    }
}
