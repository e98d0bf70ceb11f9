/*
 * Supplies views by kind: kind 0 turns a list of order plan items into a column of detail cards
 * for one account, and any other kind wraps a button and a switch into the pre-analysis settings
 * row. What primary and secondary hold depends on kind and is recovered by casts, so callers must
 * pass matching types.
 */
package app.ui;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PlanExecutionPolicy;

import java.util.List;
import java.util.function.Supplier;

/** kind 0은 주문계획 목록을, 그 외는 사전 분석 설정 행을 만듭니다. */
public final class OrderPlanListSupplier implements Supplier {
    public final Object primary;

    public final int kind;
public final MainActivity activity;
public final Object secondary;

public OrderPlanListSupplier(MainActivity activity, Object primary, Object secondary,int kind) {
    this.kind=kind;
this.activity=activity;
this.primary=primary;
this.secondary=secondary;
}

    @Override
    public final Object get() {
        switch (kind) {
            case 0: {
                List<OrderPlanItem> plans=(List<OrderPlanItem>) primary;
                AccountConfig accountConfig=(AccountConfig) secondary;
LinearLayout root=activity.createVerticalContainer(0);
                // An empty plan list yields an empty container; each item adds a card tagged with
                // its item id, then a divider.
                for(OrderPlanItem item:plans){
                        LinearLayout row=activity.createVerticalContainer(0);
                        row.setTag("order:detail:"+item.itemId);
                        LinearLayout header=activity.createColoredRow(0);
                        header.setGravity(Gravity.CENTER_VERTICAL);
// The title takes the remaining width (width 0, weight 1, WRAP_CONTENT height); buys use the up
// color, sells the down color.
header.addView(activity.createText(item.side+" "+MainActivity.planItemTitle(item),14,PlanExecutionPolicy.isBuy(item)?activity.upColor:activity.downColor,1),new LinearLayout.LayoutParams(0,-2,1));
String displayStatus=PlanExecutionPolicy.displayStatus(item);
// Badge color: "실패" uses the up color, "거래대기" or any status containing "검토" the warning color, and
// everything else the accent color.
header.addView(activity.createStatusBadge(displayStatus, "실패".equals(displayStatus)?activity.upColor:"거래대기".equals(displayStatus)||displayStatus.contains("검토")?activity.warningColor:activity.accentColor));
row.addView(header);
                        // 2차 시장가 매수는 1차 체결 뒤에 수량과 금액을 다시 계산합니다.
                        boolean postFillPlan = PlanExecutionPolicy.isBuy(item) && item.price <= 0 && "2차".equals(item.orderStage);
row.addView(activity.createDataRow(PlanExecutionPolicy.isBuy(item)?"매수량":"매도량",activity.primaryTextColor,activity.numberFormat.format(item.quantity)+"주"),activity.createFullWidthParams(8));
// For a post-fill plan, such as a "2차" buy with price 0, price and amount show placeholder text
// instead of won values.
row.addView(activity.createDataRow(PlanExecutionPolicy.isBuy(item)?"매수가":MainActivity.sellPriceLabel(item),activity.primaryTextColor,postFillPlan?"1차 체결 후 재산정":activity.formatWon(item.price)),activity.createFullWidthParams(6));
row.addView(activity.createDataRow(PlanExecutionPolicy.isBuy(item)?"주문금액":"예상금액",activity.primaryTextColor,postFillPlan?"재산정":activity.formatWon(item.amount)),activity.createFullWidthParams(6));
// Only items whose executable() is true get an action button, colored by whether the account is
// real.
if(item.executable()) row.addView(activity.createActionButton(PlanExecutionPolicy.actionLabel(item),accountConfig.isReal()?activity.upColor:activity.accentColor2,new ActivityActionClickListener(activity, item, accountConfig, 1)),activity.createFullWidthParams(10));
        root.addView(row, activity.createFullWidthParams(12));
                        root.addView(activity.createDivider(), activity.layoutWithTopMargin(activity.dp(1), 12));
                    }
                    return root;
            }
            default: {
                Button edit=(Button) primary;
                Switch switchView=(Switch) secondary;
                return activity.createSettingRow("사전 분석", edit, switchView);
            }
        }
    }
}
