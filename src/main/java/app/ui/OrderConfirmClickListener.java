/*
 * Handles the positive answer of an order confirmation dialog by starting the order in the
 * background, with a progress label chosen by account type and a completion listener built from
 * the account and the onDone callback.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import app.bootstrap.TradeActionTask;
import app.dispatch.CheckBoxClickListener;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OrderRequest;

/** 주문 확인 대화상자에서 주문 전송을 시작합니다. */
public final class OrderConfirmClickListener implements android.content.DialogInterface.OnClickListener {

    public final MainActivity activity;
public final Button button;
public final AccountConfig config;
public final OrderRequest orderRequest;
public final Runnable onDone;

public OrderConfirmClickListener(MainActivity activity, Button button, AccountConfig config, OrderRequest orderRequest, Runnable onDone) {
this.activity=activity;
this.button=button;
this.config=config;
this.orderRequest=orderRequest;
this.onDone=onDone;
}

    @Override
    public final void onClick(DialogInterface dialog, int which) {

AccountConfig account=config;
// Virtual accounts show a fill-in-progress label and all others a sending label; the dialog and
// which arguments are not used.
activity.runInBackground(button, account.isVirtual()?"가상 주문 체결 중":"주문 전송 중", new TradeActionTask(4, activity, orderRequest), new CheckBoxClickListener(8, activity, account, onDone), false);
    }
}
