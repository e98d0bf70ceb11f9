/*
 * Opens the order dialog for a position on click. Kind 0 chooses a buy and any other kind a sell,
 * and the clicked view is passed on through MainActivity.asButton.
 */
package app.ui;

import android.view.View;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.Position;

public final class BuySellClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final Position position;

    public BuySellClickListener(MainActivity activity, Position position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
        this.activity.showOrderDialog(this.position, OrderRequest.Side.BUY, MainActivity.asButton(view));
        return;
    }
            // Every non-zero kind lands here, so values other than 0 and 1 also open a sell order.
            default: {
        this.activity.showOrderDialog(this.position, OrderRequest.Side.SELL, MainActivity.asButton(view));
        return;
    }
        }
    }
}
