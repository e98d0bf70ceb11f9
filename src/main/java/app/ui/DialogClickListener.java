/*
 * Dialog button handler that hands a trade action to MainActivity.runButtonAction and casts data
 * to the type its mode expects. In mode 0, view must be a Button and data a Position: it sends the
 * AUTO_TRADE_STOP action to AutoTradeService, then runs TradeActionTask 5 on the position with
 * TradeActionTask 6 as the follow-up. In any other mode, data must be an OrderPlanItem: it runs
 * TradeActionTask 7 for it, and PerformanceClickListener 6 handles the result.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.jalrorio.mobile.MainActivity;
import app.bootstrap.TradeActionTask;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.service.AutoTradeService;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public final View view;

    public final Object data;

    public DialogClickListener(MainActivity activity, View view, Object data, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        Object data = this.data;
        View view = this.view;
        MainActivity activity = this.activity;
        switch (mode) {
            default:
                // A data object of the wrong type fails here with ClassCastException when the
                // dialog button is tapped.
                OrderPlanItem item = (OrderPlanItem) data;
                Button button = MainActivity.findButtonFor(view);
                activity.runButtonAction(button, "주문 검증·전송 중", new TradeActionTask(7, activity, item), new PerformanceClickListener(activity, 6), false);
                return;
            case 0:
                Button action = (Button) view;
                Position position = (Position) data;
                // The stop request is sent before the account-check task is passed to
                // runButtonAction.
                activity.startService(new Intent(activity, AutoTradeService.class).setAction("com.avs.aaa.AUTO_TRADE_STOP"));
                activity.runButtonAction(action, "자동운용 중지·계좌 확인 중",
                        new TradeActionTask(5, activity, position),
                        new TradeActionTask(6, activity, action),
                        false);
        }
    }
}
