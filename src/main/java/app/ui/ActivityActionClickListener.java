/*
 * Handles a click in one of three ways, chosen by the type code given to the constructor, and
 * casts payload and extra to the classes that way expects. Type 0 reads an hour and minute from a
 * button's label and opens a 24-hour time picker seeded with them. Type 1 shows a confirmation
 * dialog that summarizes an order plan item for the given account. Any other type runs a button
 * action that fetches execution history for a performance period and window. The casts happen only
 * in onClick, so a type code paired with the wrong objects fails only when the view is clicked.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Button;

import app.dispatch.CheckBoxClickListener;
import app.lifecycle.ActivityTaskRunnable;
import app.text.TextFormatter;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PerformanceReport;
import com.jalrorio.mobile.model.PerformanceWindow;
import com.jalrorio.mobile.model.PlanExecutionPolicy;
import com.avs.aaa.R;

public final class ActivityActionClickListener implements View.OnClickListener {
    public final int type;
    public final MainActivity activity;
    public final Object payload;
    public final Object extra;
    public ActivityActionClickListener(MainActivity main, Object obj, Object obj2, int i) {
        this.type = i;
        this.activity = main;
        this.payload = obj;
        this.extra = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                Button button = (Button) this.payload;
                ActivityTaskRunnable action = (ActivityTaskRunnable) this.extra;
                // The label must hold hours and minutes split by a colon, e.g. "09:30" gives 9 and
                // 30. Text without a colon throws ArrayIndexOutOfBoundsException at parts[1], and
                // non-numeric parts throw NumberFormatException.
                String[] parts = button.getText().toString().split(":");
                int themeId = this.activity.darkMode ? R.style.Theme_AVSMobile_Dialog_Dark : R.style.Theme_AVSMobile_Dialog_Light;
                TimeSetListener timeLis = new TimeSetListener(button, action);
                int h = Integer.parseInt(parts[0]), min = Integer.parseInt(parts[1]);
                // The final true selects 24-hour mode, matching the 0–23 hour in the label.
                // TimeSetListener receives the picked time together with the button and the
                // action.
                TimePickerDialog pickerDialog = new TimePickerDialog(this.activity, themeId, timeLis, h, min, true);
                pickerDialog.setCustomTitle(this.activity.createDialogTitle("예약 시간 선택"));
                pickerDialog.show();
                // An AlertDialog creates its buttons and views when it is shown, so styling that
                // touches them has to follow show().
                this.activity.styleDialog(pickerDialog);
                break;
            case 1:
                OrderPlanItem e = (OrderPlanItem) this.payload;
                AccountConfig acct = (AccountConfig) this.extra;
                // marketOrder picks the last message line: a market-order warning that price, cash
                // and holdings are rechecked just before the order, or the limit price.
                boolean marketOrder = PlanExecutionPolicy.usesMarketOrder(e, PlanExecutionPolicy.isBuy(e));
                String quantityText = (PlanExecutionPolicy.isBuy(e) ? "매수량" : "매도량") + " "
                        + this.activity.numberFormat.format(e.quantity) + "주";
                // The account line is virtual if isVirtual, otherwise real if isReal, otherwise
                // mock. A buy with price <= 0 in stage "2차" says that price and amount are
                // recalculated after the first fill. Other buys show price, quantity and amount.
                // Sells show quantity, side label, price and expected amount. "실행" hands the
                // clicked view and the item to DialogClickListener mode 1, and "취소" only
                // dismisses.
                AlertDialog dialog = this.activity.createThemedDialog().setTitle(PlanExecutionPolicy.actionLabel(e)).setMessage(
                                (acct.isVirtual() ? "가상계좌" : acct.isReal() ? "실전계좌" : "모의계좌") + "\n" + e.name + " " + e.ticker + "\n" + (PlanExecutionPolicy.isBuy(e)
                                        ? (e.price <= 0L && "2차".equals(e.orderStage)
                                        ? TextFormatter.join("매수가 1차 체결 후 재산정 · ", quantityText, " · 주문금액 재산정")
                                        : "매수가 " + this.activity.formatAmount(e.price) + " · " + quantityText + " · 주문금액 "
                                        + this.activity.formatAmount(e.amount))
                                        : TextFormatter.prefixed(quantityText, " · ").append(MainActivity.sideLabel(e)).append(" ").append(this.activity.formatAmount(e.price)).append(" · 예상금액 ").append(this.activity.formatAmount(e.amount)).toString())
                                        + (marketOrder ? "\n시장가 · 주문 직전 가격/현금/보유수량 재검증" : "\n지정가 ".concat(this.activity.formatAmount(e.price)))
                        ).setNegativeButton("취소", null).setPositiveButton("실행", new DialogClickListener(this.activity, view, e, 1)).show();
                break;
            default:
                // The clicked view is resolved to its button. The status text "체결내역 조회 중" is
                // passed with both listeners to runButtonAction.
                PerformanceReport.Period period = (PerformanceReport.Period) this.payload;
                PerformanceWindow window = (PerformanceWindow) this.extra;
                Button btn2 = MainActivity.findButton(view);
                this.activity.runButtonAction(btn2, "체결내역 조회 중", new CheckBoxClickListener(5, this.activity, period, window), new PerformanceClickListener(this.activity, 3), true);
                break;
        }
    }
}
