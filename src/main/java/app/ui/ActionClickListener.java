/*
 * One click listener serves many unrelated buttons: the `kind` field picks the action, and
 * `target` and `payload` are cast to a different pair of types in each branch. The code that
 * builds the listener must pair each kind with matching objects, because a wrong pairing fails
 * with a ClassCastException only when the view is clicked. The actions cover several jobs:
 * toggling password masking, filling text fields, opening dialogs and browser pages, saving a
 * dismissal flag, and starting a progress task. No state is kept between clicks beyond the three
 * final fields.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.bootstrap.TradeActionTask;
import app.chart.NavItem;
import app.dispatch.CheckBoxClickListener;
import app.text.TextFormatter;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.PerformanceReport;
import com.jalrorio.mobile.model.Position;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

/**
 * kind 값에 따라 서로 다른 클릭 동작을 수행하는 공용 리스너.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; values 0 to 9 have their own cases and any other value falls
     * through to the onboarding step.
     */
    public final int kind;
    /**
     * Usually the object acted on, such as an EditText, the MainActivity, SharedPreferences or a
     * lookup consumer, depending on kind.
     */
    public final Object target;
    /**
     * Extra data for the action, such as a Button, a report, a String, a broker, a container or a
     * one-element Position array.
     */
    public final Object payload;

    public ActionClickListener(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                // 비밀번호 입력 칸의 표시/숨김을 전환하고 버튼 문구를 갱신한다.
                EditText target = (EditText) this.target;
                Button payload = (Button) this.payload;
                // A non-null transformation method means the text is currently masked, so this
                // click reveals it and the button then offers to hide it again.
                boolean hidden = !(target.getTransformationMethod() == null);
                target.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
                payload.setText(hidden ? "숨기기" : "보기");
                // Changing the transformation re-renders the text, so the caret is moved back to
                // the end for further typing.
                target.setSelection(target.length());
                break;
            }
            case 1: {
                // 손익확정 거래 내역을 대화상자로 표시
                MainActivity activity = (MainActivity) this.target;
                PerformanceReport report = (PerformanceReport) this.payload;
                LinearLayout rows = activity.createColumn(0);
                rows.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
                // Counts only the trades that are shown, which can be fewer than
                // report.tradeCount.
                int visible = 0;
                for (PerformanceReport.Trade trade : report.trades) {
                    // 매수 원가가 확인된 거래만 표시한다.
                    if (trade.costBasisConfirmed) {
                        // Incremented before the row is built, so the row key below numbers shown
                        // trades from 1, for example "realized:2:005930" for the second shown
                        // trade; the number keeps keys distinct when one ticker appears twice.
                        visible++;
                        LinearLayout details = activity.createColumn(0);
                        details.addView(activity.createDataRow("매수단가", activity.primaryTextColor, activity.formatWon(trade.buyPrice)));
                        details.addView(activity.createDataRow("매도단가", activity.primaryTextColor, activity.formatWon(trade.sellPrice)), activity.createFullWidthParams(6));
                        details.addView(activity.createDataRow("주문 출처", activity.primaryTextColor, trade.origin), activity.createFullWidthParams(6));
                        details.addView(activity.createText("매도 사유 · " + trade.exitReason, 13.0F, activity.primaryTextColor, 0), activity.createFullWidthParams(6));
                        rows.addView(activity.createExpandableRow(
                                trade.name,
                                trade.occurredAt + " · " + activity.numberFormat.format(trade.quantity) + "주",
                                activity.formatSignedWon(trade.profitLoss),
                                String.format(Locale.KOREA, "%+.2f%%", trade.returnRate),
                                activity.profitOrLossColor(trade.profitLoss),
                                activity.profitOrLossColor(trade.profitLoss),
                                "realized:" + visible + ":" + trade.ticker,
                                details
                        ));
                    }
                }
                // An empty-state line is added when no trade had a confirmed cost basis, even if
                // the report has trades.
                if (visible == 0) {
                    rows.addView(activity.createEmptyText("선택 기간의 손익확정 내역이 없습니다."));
                }
                // When some trades were hidden, a footer line is added; for example, 3 shown of 5
                // gives "표시 3 / 총 " followed by the count and unit appended by TextFormatter.
                if (visible < report.tradeCount) {
                    rows.addView(activity.createText(
                            TextFormatter.appendCount(new StringBuilder("표시 ").append(visible).append(" / 총 "), report.tradeCount, "건"),
                            12.0F, activity.mutedColor, 0), activity.createFullWidthParams(8)
                    );
                }
                // The rows go inside a ScrollView so that a long trade list stays scrollable
                // inside the dialog.
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(rows);
                activity.createThemedDialog()
                        .setTitle("손익확정 " + report.tradeCount + "건")
                        .setView(scroll)
                        .setPositiveButton("닫기", null)
                        .show();
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                // Passes the payload string to the activity's order-restriction dialog.
                activity.showOrderRestrictionDialog((String) this.payload);
                break;
            }
            case 3: {
                // 항목의 시각, 본문, 추가 설명을 대화상자로 표시
                MainActivity activity = (MainActivity) this.target;
                // In this branch, item.id is read as a timestamp, item.route as the message body
                // and item.iconName as an optional extra paragraph.
                NavItem item = (NavItem) this.payload;
                // For example, id 0 with an empty iconName shows only the route, and a positive id
                // puts the formatted date and time first, followed by a blank line.
                activity.createThemedDialog()
                        .setTitle(item.label)
                        // 시각이 0 이하이면 시각 줄을 생략한다.
                        .setMessage((item.id > 0L ? MainActivity.formatTimestamp("yyyy.MM.dd (E) HH:mm:ss", item.id) + "\n\n" : "") + item.route + (item.iconName.isEmpty() ? "" : "\n\n" + item.iconName))
                        .setPositiveButton("확인", null)
                        .show();
                break;
            }
            case 4: {
                // 텍스트 입력 칸의 기존 내용을 새 값으로 교체
                EditText target = (EditText) this.target;
                String payload = (String) this.payload;
                // Replaces the whole field content rather than inserting at the caret.
                target.setText(payload);
                break;
            }
            case 5: {
                // 선택된 증권사의 API 신청 페이지를 브라우저로 연다.
                MainActivity activity = (MainActivity) this.target;
                AccountConfig.Broker broker = (AccountConfig.Broker) this.payload;
                // Each supported broker maps to its own sign-up page, and any other enum value
                // falls back to a general portal page.
                String url = switch (broker) {
                    case KIS -> "https://apiportal.koreainvestment.com/provider-apply";
                    case TOSS -> "https://p.tossinvest.com/ko/open-api";
                    case KIWOOM -> "https://openapi.kiwoom.com/intro/serviceInfo";
                    case DB -> "https://openapi.db-fi.com/howto-use";
                    case LS -> "https://openapi.ls-sec.co.kr/howto-use";
                    case KB -> "https://openapi.kbsec.com/intro";
                    default -> "https://apiportal.koreainvestment.com/";
                };
                // Any failure to start the view intent, such as no app that can handle the link,
                // is reported with a toast instead of crashing the click.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                    activity.showToast("브라우저를 열 수 없습니다.");
                }
                break;
            }
            case 6: {
                // 첫 실행 여정 카드를 닫고 다시 표시되지 않도록 저장
                SharedPreferences preferences = (SharedPreferences) this.target;
                LinearLayout container = (LinearLayout) this.payload;
                // apply() writes the flag asynchronously; the card is hidden at once regardless,
                // and the stored flag is what keeps it away on later launches.
                preferences.edit().putBoolean("first_journey_dismissed", true).apply();
                container.setVisibility(View.GONE);
                break;
            }
            case 7: {
                // 보유 수량을 매도 수량 칸에 자동 입력
                EditText target = (EditText) this.target;
                Position[] payload = (Position[]) this.payload;
                // Reads element 0 at click time, so whatever Position the shared array holds when
                // the button is pressed is used, not the one present at construction.
                target.setText(String.valueOf(payload[0].quantity));
                break;
            }
            case 8: {
                // 선택된 종목 코드를 조회 콜백에 넘긴다.
                StockLookupConsumer consumer = (StockLookupConsumer) this.target;
                String payload = (String) this.payload;
                // Hands the ticker string to the consumer unchanged.
                consumer.accept(payload);
                break;
            }
            case 9: {
                // 오늘 날짜 기준으로 KB 계좌의 미체결 내역을 조회한다.
                MainActivity activity = (MainActivity) this.target;
                AccountConfig account = (AccountConfig) this.payload;
                // The date is taken in the Asia/Seoul zone, so the query uses the Korean trading
                // day whatever the device's time zone is.
                LocalDate tradeDate = LocalDate.now(ZoneId.of("Asia/Seoul"));
                // The clicked view is cast to Button and passed in along with a progress label;
                // the same tradeDate goes to both the request task and the follow-up task.
                activity.runWithProgress((Button) v, "KB 미체결 조회 중", new CheckBoxClickListener(4, activity, account, tradeDate), new TradeActionTask(3, activity, tradeDate), false);
                break;
            }
            default: {
                // Every kind not handled above lands here and advances onboarding with the payload
                // dialog.
                MainActivity activity = (MainActivity) this.target;
                Dialog dialog = (Dialog) this.payload;
                activity.proceedOnboarding(dialog, null);
                break;
            }
        }
    }
}
