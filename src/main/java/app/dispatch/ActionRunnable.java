/*
 * Runs one deferred task whose branch is picked by kind, reading its inputs from three untyped
 * slots that each branch casts to its own types. The branches cover handing an event to a named
 * transport, rebuilding the holdings list or cards, filling broker setup steps, forwarding values
 * or errors to callbacks only while the activity lives, building the chart panel, loading
 * candidate data for the current query, billing responses, and finishing an update download.
 * Several UI branches first check destroyed or currentQuery, so a task that arrives late does
 * nothing or only clears its bookkeeping. The billing branches end by calling the manager's
 * fallback or its purchase query.
 */
package app.dispatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.CandidateInsight;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.OperationControlPolicy;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.ScanResult;
import com.google.android.gms.internal.ads.cs;

import app.ui.HoldingViewState;
import app.ui.ChartControlListener;
import app.ui.ValueCallback;
import app.ui.IndicatorDialogListener;
import app.ui.IntervalClickListener;
import app.ui.BuySellClickListener;
import app.ui.OrderOrIntervalClickListener;
import app.ui.ActionClickListener;
import app.ui.MultiModeRunnable;
import app.ui.MainActivityTask;

import app.chart.ChartView;

import app.billing.BillingManager;
import app.billing.TickCounter;

import app.product.ProductQueryResult;

import animation.UpdateManager;

import app.dispatch.c_2;

import billing.override.d;
import billing.override.f;
import billing.override.g_2;

import u1.b_2;

import w1.h_2;
import w1.i_2;

import x1.e_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Runs one of several deferred tasks (event scheduling, holdings and chart UI,
 * billing callbacks, update installation), selected by {@code kind}.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(). target, arg and extra are cast differently in each branch, so a
     * kind must be built with the matching types or run() throws ClassCastException. Any kind
     * other than 0 to 10 runs the update-installation branch.
     */
    public final int kind;
    /**
     * Owner the branch acts on: the scheduler, the activity, the billing manager or the update
     * manager, depending on kind.
     */
    public final Object target;
    /**
     * Second input, such as a transport context, container, callback, purchase or result.
     */
    public final Object arg;
    /**
     * Third input; for some kinds it is the payload and for others a fallback or failure.
     */
    public final Object extra;

    /**
     * Builds a kind-0 task that hands eventData to the transport named in transportContext;
     * callback is not stored.
     */
    public ActionRunnable(c_2 target, i_2 transportContext, cs callback, h_2 eventData) {
        this.kind = 0;
        this.target = target;
        this.arg = transportContext;
        this.extra = eventData;
    }

    /**
     * General constructor; the caller must pair kind with the slot types that run() casts to.
     */
    public ActionRunnable(int kind, Object target, Object arg, Object extra) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Each case ends with break, so exactly one branch runs per call.
        switch (this.kind) {
            case 0: {
                final c_2 scheduler = (c_2) this.target;
                final i_2 transportContext = (i_2) this.arg;
                // The transport is looked up by name, so a context whose name matches no
                // registered backend only produces a warning.
                String transportName = transportContext.a;
                final h_2 eventData = (h_2) this.extra;
                Logger logger = c_2.f;
                String message;
                try {
                    // A lookup failure, or a transport that is not a b_2 (ClassCastException),
                    // ends up in the catch below, which logs the message and lets run() return
                    // normally.
                    e_2 transport = scheduler.c.a(transportName);
                    if (transport == null) {
                        message = "Transport backend '" + transportName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                    } else {
                        h_2 decorated = ((b_2) transport).a(eventData);
                        // The decorated event, not the original, is what gets scheduled, wrapped
                        // as a kind-0 CheckBoxClickListener together with the same scheduler and
                        // context.
                        scheduler.e.g(new CheckBoxClickListener(0, scheduler, transportContext, decorated));
                    }
                } catch (Exception e) {
                    message = "Error scheduling event ";
                    logger.warning(message + e.getMessage());
                }
                break;
            }
            case 1: {
                final MainActivity mainActivity = (MainActivity) target;
                final LinearLayout linearLayout = (LinearLayout) arg;
                List<Position> positions = (List<Position>) this.extra;
                // The layout mode is read from stored app state on every rebuild; any value other
                // than "list" gives the card layout.
                boolean listMode = "list".equals(mainActivity.repository.database.getAppState("holdings_view_mode"));
                // The container is cleared and every ticker's old view state is dropped before
                // rebuilding. Without this, later quote refreshes could update views that are no
                // longer on screen.
                linearLayout.removeAllViews();
                for (final Position position : positions) {
                    mainActivity.callbacks.remove(position.ticker);
                }
                // An empty list shows only the placeholder text, and no callbacks are registered
                // for it.
                if (positions.isEmpty()) {
                    linearLayout.addView(mainActivity.createEmptyText("계좌 조회 후 보유종목이 표시됩니다."));
                } else if (listMode) {
                    // Weights in list mode use the account's total value. When that is zero or
                    // negative, the positive market values are summed instead. For example,
                    // holdings of 300,000 and 700,000 with a total of 0 give 1,000,000, so the
                    // badges read 30.0% and 70.0%.
                    long n7 = mainActivity.repository.accountSummary(mainActivity.repository.accountKey()).totalValue;
                    if (n7 <= 0L) {
                        for (Position position : positions) {
                            // Negative market values count as zero in the fallback total.
                            n7 += Math.max(0L, position.marketValue);
                        }
                    }
                    for (final Position position : positions) {
                        final LinearLayout linearLayout4 = mainActivity.createColumn(0);
                        linearLayout4.setTag("holding:list-line");
                        linearLayout4.setPadding(0, mainActivity.dp(12), 0, mainActivity.dp(12));
                        final LinearLayout linearLayout5 = mainActivity.createColoredRow(0);
                        // Gravity 16 centers the badge vertically against the name column.
                        linearLayout5.setGravity(16);
                        final LinearLayout linearLayout6 = mainActivity.createColumn(0);
                        final TextView textView = mainActivity.createText(position.name, 16.0f, mainActivity.textPrimary, 1);
                        textView.setMaxLines(2);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setTooltipText(position.name);
                        linearLayout6.addView(textView);
                        linearLayout6.addView(mainActivity.createText("(" + mainActivity.repository.marketName(position.ticker) + ", " + position.ticker + ")", 12.0f, mainActivity.textSecondary, 0), mainActivity.topMarginParams(3));
                        final TextView textView4 = mainActivity.createText(mainActivity.formatSignedWon(position.profitLoss), 12.0f, mainActivity.profitOrLossColor(position.profitLoss), 0);
                        // Width 0, wrap-content height (-2) and weight 1 let the name column take
                        // all width the badge does not use.
                        linearLayout5.addView(linearLayout6, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        // A total still at zero or below yields a 0.0% badge instead of dividing
                        // by zero.
                        final double n6 = ((n7 <= 0L) ? 0.0 : (position.marketValue * 100.0 / n7));
                        final TextView textView3 = mainActivity.createBadge(String.format(Locale.KOREA, "계좌 %.1f%%", n6), mainActivity.accentColor);
                        textView3.setTag("holding:weight");
                        linearLayout5.addView(textView3);
                        linearLayout4.addView(linearLayout5);
                        final LinearLayout linearLayout7 = mainActivity.createColoredRow(0);
                        final TextView textView5 = mainActivity.createText("보유 " + mainActivity.numberFormat.format(position.quantity) + "주", 14.0f, mainActivity.textPrimary, 0);
                        final TextView textView6 = mainActivity.createText("평단 " + mainActivity.formatWon(position.averagePrice), 14.0f, mainActivity.textPrimary, 0);
                        // 8388613 is Gravity.END, so the average price aligns to the trailing
                        // edge.
                        textView6.setGravity(8388613);
                        final TextView textView7 = mainActivity.createText("현재 " + mainActivity.formatWon(position.currentPrice), 14.0f, mainActivity.textPrimary, 0);
                        textView7.setMaxWidth(mainActivity.dp(180));
                        textView7.setGravity(8388613);
                        textView7.setTooltipText("현재 " + mainActivity.formatWon(position.currentPrice));
                        linearLayout7.addView(textView5, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        layoutParams.setMarginStart(mainActivity.dp(12));
                        linearLayout7.addView(textView6, layoutParams);
                        linearLayout4.addView(linearLayout7, mainActivity.topMarginParams(8));
                        final LinearLayout linearLayout8 = mainActivity.createColoredRow(0);
                        linearLayout8.setGravity(16);
                        // The current-price view was first set to END; in its own row it is
                        // switched to START (8388611) so it sits on the leading side opposite the
                        // return rate.
                        textView7.setGravity(8388611);
                        linearLayout8.addView(textView7, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        final TextView textView8 = mainActivity.createText(String.format(Locale.KOREA, "%+.2f%%", position.returnRate), 14.0f, mainActivity.profitOrLossColor(position.profitLoss), 0);
                        textView8.setMaxWidth(mainActivity.dp(180));
                        textView8.setGravity(8388613);
                        textView8.setTooltipText(String.format(Locale.KOREA, "%+.2f%%", position.returnRate));
                        linearLayout8.addView(textView8);
                        linearLayout4.addView(linearLayout8, mainActivity.topMarginParams(5));
                        final TextView textView9 = mainActivity.createText("평가 " + mainActivity.formatWon(position.marketValue), 14.0f, mainActivity.textPrimary, 1);
                        // The view state (kind 5) keeps the price, rate, profit and value views
                        // plus the quantity and cost figures. It is stored under the ticker so
                        // later quote updates can rewrite those views.
                        final HoldingViewState viewState = new HoldingViewState(5, textView7, textView8, textView4, textView9, position.quantity, position.purchaseAmount, position.averagePrice, 0L, 0L);
                        viewState.weightView = textView3;
                        // The weight view, total and market value are kept so the weight badge can
                        // be recomputed when prices change.
                        viewState.totalValue = n7;
                        viewState.marketValue = position.marketValue;
                        mainActivity.callbacks.put(position.ticker, viewState);
                        // Each list row ends with a 1dp divider placed 12 below it.
                        linearLayout4.addView(mainActivity.createDivider(), mainActivity.layoutWithTopMargin(mainActivity.dp(1), 12));
                        linearLayout.addView(linearLayout4);
                    }
                } else {
                    // Card mode always computes weights from the sum of positive market values and
                    // ignores the account summary.
                    int n8 = positions.size();
                    long n9 = 0L;
                    for (final Position position2 : positions) {
                        n9 += Math.max(0L, position2.marketValue);
                    }
                    // Both bounds equal the list size, so every position gets a card.
                    for (int i = 0; i < Math.min(n8, positions.size()); ++i) {
                        final Position position3 = positions.get(i);
                        final LinearLayout linearLayout9 = mainActivity.createColumn(mainActivity.cardColor);
                        linearLayout9.setPadding(mainActivity.dp(16), mainActivity.dp(15), mainActivity.dp(16), mainActivity.dp(14));
                        final int profitOrLossColor = mainActivity.profitOrLossColor(position3.profitLoss);
                        MainActivity.blendColor(0.085f, mainActivity.cardColor, profitOrLossColor);
                        MainActivity.blendColor(0.02f, mainActivity.cardColor, mainActivity.accentColor);
                        // The border color mixes borderColor2 with the profit-or-loss color at
                        // 0.26, so gains and losses tint the card outline differently.
                        linearLayout9.setBackground(mainActivity.createRoundedBackground(16, MainActivity.blendColor(0.26f, mainActivity.borderColor2, profitOrLossColor)));
                        linearLayout9.setElevation(mainActivity.dp(2));
                        final LinearLayout linearLayout10 = mainActivity.createColoredRow(0);
                        linearLayout10.setGravity(16);
                        final LinearLayout linearLayout11 = mainActivity.createColumn(0);
                        linearLayout11.addView(mainActivity.createText(position3.name, 17.0f, mainActivity.textPrimary, 1));
                        linearLayout11.addView(mainActivity.createText(position3.ticker + " · " + mainActivity.numberFormat.format(position3.quantity) + "주", 12.0f, mainActivity.textSecondary, 0), mainActivity.topMarginParams(4));
                        linearLayout10.addView(linearLayout11, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        final LinearLayout linearLayout12 = mainActivity.createColumn(0);
                        linearLayout12.setGravity(8388613);
                        final int profitOrLossColor2 = mainActivity.profitOrLossColor(position3.profitLoss);
                        final TextView textView10 = mainActivity.createText(String.format(Locale.KOREA, "%+.2f%%", position3.returnRate), 17.0f, profitOrLossColor2, 1);
                        linearLayout12.addView(textView10);
                        final TextView textView11 = mainActivity.createText(mainActivity.formatSignedWon(position3.profitLoss), 12.0f, profitOrLossColor2, 0);
                        linearLayout12.addView(textView11, mainActivity.topMarginParams(4));
                        linearLayout10.addView(linearLayout12);
                        linearLayout9.addView(linearLayout10);
                        final TextView textView12 = mainActivity.createText("현재 " + mainActivity.formatWon(position3.currentPrice) + "  ·  평단 " + mainActivity.formatWon(position3.averagePrice), 12.0f, mainActivity.textSecondary, 0);
                        linearLayout9.addView(textView12, mainActivity.topMarginParams(12));
                        final LinearLayout linearLayout13 = mainActivity.createColoredRow(0);
                        final TextView textView13 = mainActivity.createText("평가 " + mainActivity.formatWon(position3.marketValue), 12.0f, mainActivity.textPrimary, 1);
                        linearLayout13.addView(textView13, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        // Weight per card is marketValue × 100 / total in float, for example
                        // 250,000 of 1,000,000 showing 25.0%; a non-positive total shows 0.0%.
                        final float n12 = ((n9 <= 0L) ? 0.0f : (position3.marketValue * 100.0f / n9));
                        final TextView textView14 = mainActivity.createText(String.format(Locale.KOREA, "비중 %.1f%%", n12), 12.0f, mainActivity.infoColor, 1);
                        textView14.setGravity(8388613);
                        linearLayout13.addView(textView14);
                        linearLayout9.addView(linearLayout13, mainActivity.topMarginParams(8));
                        // Card-mode view state is kind 3 and also carries today's high and low,
                        // unlike the list-mode state.
                        mainActivity.callbacks.put(position3.ticker, new HoldingViewState(3, textView12, textView10, textView11, textView13, position3.quantity, position3.purchaseAmount, position3.averagePrice, position3.todayHighPrice, position3.todayLowPrice));
                        final LinearLayout linearLayout14 = mainActivity.createColoredRow(0);
                        final OperationMode mode = mainActivity.repository.currentOperationMode();
                        // Whether manual trading is enabled depends on the current operation mode,
                        // which is read once per card.
                        final boolean b = OperationControlPolicy.isManualTradeEnabled(mode);
                        final View viewManual = mainActivity.createCommandButton("추가매수", mainActivity.buyColor, new BuySellClickListener(mainActivity, position3, 0), true);
                        // The add-buy button stays visible when disabled, dimmed to 0.45 alpha,
                        // with a content description that explains why it is off.
                        viewManual.setEnabled(b);
                        viewManual.setAlpha(b ? 1.0f : 0.45f);
                        viewManual.setContentDescription(b ? "추가매수" : "추가매수 · 수동운용에서만 사용 가능");
                        // The sell button's label comes from the operation policy, and it is never
                        // disabled here.
                        final Button viewHolding = mainActivity.createCommandButton(OperationControlPolicy.holdingSellLabel(mode), mainActivity.sellColor, new BuySellClickListener(mainActivity, position3, 1), true);
                        linearLayout14.addView(viewManual, new LinearLayout.LayoutParams(0, mainActivity.dp(46), 1.0f));
                        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, mainActivity.dp(46), 1.0f);
                        layoutParams2.setMarginStart(mainActivity.dp(8));
                        linearLayout14.addView(viewHolding, layoutParams2);
                        linearLayout9.addView(linearLayout14, mainActivity.topMarginParams(12));
                        linearLayout.addView(linearLayout9, mainActivity.topMarginParams(8));
                    }
                }
                // Quotes are refreshed after the new view states are registered, so the refresh
                // finds the rebuilt views.
                mainActivity.refreshMarketQuotes();
                break;
            }
            case 2: {
                final MainActivity mainActivity2 = (MainActivity) target;
                final Spinner brokerSpinner = (Spinner) arg;
                final LinearLayout linearLayout16 = (LinearLayout) this.extra;
                // The spinner position is used directly as an enum index, so the spinner entries
                // must stay in the same order as Broker.values().
                final AccountConfig.Broker broker = AccountConfig.Broker.values()[brokerSpinner.getSelectedItemPosition()];
                // Clearing first means switching brokers replaces the guide instead of adding to
                // it.
                linearLayout16.removeAllViews();
                final String broker2 = broker.label + " 연결 절차";
                String s = null;
                switch (broker) {
                    case KIS: {
                        s = "① 한국투자증권 주식계좌 개설\n② 한국투자 앱 또는 홈페이지에서 Open API 서비스 신청\n③ KIS Developers 신청현황에서 고객 ID, App Key, App Secret 확인\n④ 모의·실전 환경에 맞는 정보와 계좌번호를 AVS에 등록";
                        break;
                    }
                    case KIWOOM: {
                        s = "① 키움증권 계좌 개설\n② 키움 REST API 포털에서 API 사용 신청\n③ 허용 IP와 App Key를 등록·확인\n④ 모의·실전 App Key를 구분해 AVS의 해당 환경에 등록";
                        break;
                    }
                    case TOSS: {
                        s = "① 토스증권 계좌 개설\n② 토스증권 Open API 공식 페이지에서 제공·신청 가능 상태 확인\n③ 발급된 인증정보와 accountSeq를 확인\n④ AVS에 등록하고 연결 테스트 실행";
                        break;
                    }
                    case DB: {
                        s = "① DB증권 주식계좌 개설\n② DB증권 홈페이지 인증서 로그인\n③ 온라인지점 → OpenAPI → OpenAPI 신청에서 계좌 선택·약관 동의\n④ 발급된 App Key와 App Secret을 AVS에 등록\n※ 모의투자는 공식 페이지에서 별도로 신청";
                        break;
                    }
                    case LS: {
                        s = "① LS증권 계좌 개설\n② XingAPI 사용 등록 후 OpenAPI 사용 신청\n③ App Key와 App Secret 확인\n④ 모의투자는 별도 신청·별도 키로 AVS 모의환경에 등록";
                        break;
                    }
                    case KB: {
                        s = "① KB증권 실전 주식계좌 준비\n② KB증권 OpenAPI 포털에서 개인 고객 앱 등록\n③ App Key와 App Secret 확인\n④ 실전투자 환경과 계좌번호를 AVS에 등록\n※ 현재 KB OpenAPI 베타는 개인 실전계좌 연결 기준";
                        break;
                    }
                    // Brokers without a specific guide get generic text.
                    default: {
                        s = "공식 OpenAPI 페이지에서 계좌와 API 사용 신청을 완료한 뒤 발급 정보를 AVS에 등록하세요.";
                        break;
                    }
                }
                linearLayout16.addView(mainActivity2.buildInfoRow(broker2, mainActivity2.accentColor, s));
                // The button's ActionClickListener (kind 5) receives the selected broker.
                linearLayout16.addView(mainActivity2.createActionButton("공식 OpenAPI 페이지 열기", mainActivity2.actionColor, new ActionClickListener(5, mainActivity2, broker)), mainActivity2.topMarginParams(8));
                break;
            }
            case 3: {
                final MainActivity mainActivity3 = (MainActivity) target;
                final ValueCallback valueCallback = (ValueCallback) arg;
                final Object extra = this.extra;
                // When the activity is destroyed the value is dropped silently and the callback is
                // never called.
                if (!mainActivity3.destroyed) {
                    valueCallback.accept(extra);
                    break;
                }
                break;
            }
            case 4: {
                final MainActivity mainActivity4 = (MainActivity) target;
                final Consumer consumer = (Consumer) arg;
                final Exception ex = (Exception) this.extra;
                // Same rule for errors: the consumer sees the exception only while the activity is
                // not destroyed.
                if (!mainActivity4.destroyed) {
                    consumer.accept(ex);
                    break;
                }
                break;
            }
            case 5: {
                final MainActivity mainActivity5 = (MainActivity) target;
                final ScanResult scanResult = (ScanResult) arg;
                final LinearLayout linearLayout17 = (LinearLayout) this.extra;
                // A result for a ticker other than the one now shown is ignored, so a slow load
                // cannot overwrite a newer chart.
                if (!scanResult.ticker.equals(mainActivity5.currentQuery)) {
                    break;
                }
                linearLayout17.removeAllViews();
                linearLayout17.addView(mainActivity5.buildSectionTitle("차트·기술지표"), mainActivity5.topMarginParams(18));
                final LinearLayout linearLayout18 = mainActivity5.createColoredRow(mainActivity5.borderColor);
                linearLayout18.setPadding(mainActivity5.dp(3), mainActivity5.dp(3), mainActivity5.dp(3), mainActivity5.dp(3));
                linearLayout18.setBackground(mainActivity5.createBorderedBackground(mainActivity5.borderColor, mainActivity5.borderColor2, 12));
                // Five selector buttons: the first four map by index to the fixed intervals in
                // array2, and the fifth opens the minute choices listed in array3 and array4.
                final String[] array = {"일", "주", "월", "년", "1분 ▾"};
                final ChartInterval[] array2 = {ChartInterval.DAY, ChartInterval.WEEK, ChartInterval.MONTH, ChartInterval.YEAR};
                final String[] array3 = {"1분", "3분", "5분", "10분", "30분", "60분", "120분"};
                final ChartInterval[] array4 = {ChartInterval.MINUTE_1, ChartInterval.MINUTE_3, ChartInterval.MINUTE_5, ChartInterval.MINUTE_10, ChartInterval.MINUTE_30, ChartInterval.MINUTE_60, ChartInterval.MINUTE_120};
                // One-element arrays act as shared mutable cells. array5 is handed to the minute
                // selector's listener, and array7 is shared by every selector listener and the
                // first load below.
                final int[] array5 = {0};
                final Button[] array6 = new Button[array.length];
                for (int j = 0; j < array.length; ++j) {
                    // Buttons are created without listeners; the listeners are attached after the
                    // chart view and status text they need exist.
                    array6[j] = mainActivity5.createToolButton(array[j], null);
                    final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, mainActivity5.dp(44), 1.0f);
                    // Only buttons after the first get a 3dp start margin, so the row has no
                    // leading gap.
                    if (j > 0) {
                        layoutParams3.setMarginStart(mainActivity5.dp(3));
                    }
                    linearLayout18.addView(array6[j], layoutParams3);
                }
                linearLayout17.addView(linearLayout18, mainActivity5.topMarginParams(9));
                final ChartView chartView = new ChartView(mainActivity5);
                chartView.setBackground(mainActivity5.createBorderedBackground(mainActivity5.surfaceColor, mainActivity5.borderColor2, 16));
                // Full width (-1) and a fixed 560dp height for the chart.
                final LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, mainActivity5.dp(560));
                layoutParams4.topMargin = mainActivity5.dp(6);
                linearLayout17.addView(chartView, layoutParams4);
                final LinearLayout linearLayout19 = mainActivity5.createColoredRow(0);
                linearLayout19.setGravity(16);
                final Button createToolButton = mainActivity5.createToolButton("-", new ChartControlListener(chartView, 0));
                final Button createToolButton2 = mainActivity5.createToolButton("+", new ChartControlListener(chartView, 1));
                final Button createToolButton3 = mainActivity5.createToolButton("초기화", new ChartControlListener(chartView, 2));
                final Button createToolButton4 = mainActivity5.createToolButton("지표", new IndicatorDialogListener(mainActivity5, chartView, 0));
                final Button createToolButton5 = mainActivity5.createToolButton("전체", new IndicatorDialogListener(mainActivity5, chartView, 1));
                final ScanResult scanResult2 = scanResult;
                linearLayout19.addView(createToolButton, new LinearLayout.LayoutParams(0, mainActivity5.dp(40), 1.0f));
                final LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, mainActivity5.dp(40), 1.0f);
                layoutParams5.setMarginStart(mainActivity5.dp(5));
                linearLayout19.addView(createToolButton2, layoutParams5);
                // The reset, indicator and all-indicators buttons get weights 1.35, 1.2 and 1.2
                // against 1 for the zoom buttons, so they are wider.
                final LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(0, mainActivity5.dp(40), 1.35f);
                layoutParams6.setMarginStart(mainActivity5.dp(5));
                linearLayout19.addView(createToolButton3, layoutParams6);
                final LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(0, mainActivity5.dp(40), 1.2f);
                layoutParams7.setMarginStart(mainActivity5.dp(5));
                linearLayout19.addView(createToolButton4, layoutParams7);
                final LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(0, mainActivity5.dp(40), 1.2f);
                layoutParams8.setMarginStart(mainActivity5.dp(5));
                linearLayout19.addView(createToolButton5, layoutParams8);
                linearLayout17.addView(linearLayout19, mainActivity5.topMarginParams(7));
                final TextView view3 = mainActivity5.createText("\ucc28\ud2b8 \ubd88\ub7ec\uc624\ub294 \uc911", 12.0f, mainActivity5.textSecondary, 0);
                linearLayout17.addView(view3, mainActivity5.topMarginParams(5));
                final long[] array7 = {0L};
                // Only indexes 0 to 3 get interval listeners; index 4 is handled separately
                // because it offers several minute intervals.
                for (int k = 0; k < 4; ++k) {
                    array6[k].setOnClickListener(new IntervalClickListener(mainActivity5, array6, k, scanResult2, array2, chartView, view3, array7));
                }
                array6[4].setOnClickListener(new OrderOrIntervalClickListener(view3, mainActivity5, scanResult2, chartView, array5, array7, array6, array4, array3));
                // Highlighting index 0 matches the initial DAY load that follows.
                MainActivity.highlightButton(array6, 0);
                mainActivity5.loadChartData(scanResult2, ChartInterval.DAY, chartView, view3, array7);
                break;
            }
            case 6: {
                final MainActivity mainActivity6 = (MainActivity) target;
                final String s2 = (String) arg;
                CandidateInsight candidateInsight = (CandidateInsight) this.extra;
                // Work runs only while the activity is alive, currentTab is 1 and the query is
                // unchanged.
                if (!mainActivity6.destroyed && mainActivity6.currentTab == 1 && s2.equals(mainActivity6.currentQuery)) {
                    String s3;
                    try {
                        // If this call throws, candidateInsight keeps the value passed in and the
                        // status text becomes the retry message.
                        candidateInsight = mainActivity6.repository.fetchCandidateInsight(s2);
                        s3 = "수급 자료 미제공";
                    }
                    catch (Exception ex2) {
                        s3 = "자료 조회 지연 · 다시 진입 시 재확인";
                    }
                    finally {
                        // The query's entry in activeTasks is removed on success and on failure,
                        // before the result is posted.
                        mainActivity6.activeTasks.remove(s2);
                    }
                    // The result goes to mainHandler through a kind-2 MultiModeRunnable with the
                    // query, the insight and the status text.
                    mainActivity6.mainHandler.post(new MultiModeRunnable(mainActivity6, s2, candidateInsight, s3, 2));
                    break;
                }
                // When the task is stale, its activeTasks entry is still cleared so that a later
                // request for the same query can start.
                mainActivity6.activeTasks.remove(s2);
                break;
            }
            case 7: {
                final MainActivity mainActivity7 = (MainActivity) target;
                final Runnable runnable3 = (Runnable) arg;
                final Runnable runnable4 = (Runnable) this.extra;
                boolean b4;
                // A destroyed or finishing activity sends control straight to the arg runnable.
                if (!mainActivity7.destroyed && !mainActivity7.isFinishing()) {
                    b4 = false;
                }
                else {
                    b4 = true;
                }
                if (b4) {
                    runnable3.run();
                    break;
                }
                // Otherwise the extra runnable runs, and a RuntimeException from it falls back to
                // the arg runnable. Checked exceptions cannot occur in Runnable.run.
                try {
                    runnable4.run();
                }
                catch (RuntimeException ex3) {
                    runnable3.run();
                }
                break;
            }
            case 8: {
                final BillingManager billingManager = (BillingManager) target;
                final g_2 purchase = (g_2) arg;
                final d billingResult = (d) this.extra;
                // The token is removed whatever the result; only a non-zero code runs the
                // fallback.
                billingManager.pendingTokens.remove(purchase.b());
                if (billingResult.a != 0) {
                    billingManager.fallback.run();
                }
                break;
            }
            case 9: {
                final BillingManager billingManager = (BillingManager) target;
                final d billingResult = (d) arg;
                final List<g_2> purchases = (List<g_2>) this.extra;
                final MainActivityTask onStateChanged = billingManager.fallback;
                final int responseCode = billingResult.a;
                // A zero code with a null list is not treated as success and falls through to the
                // last branch.
                if (responseCode == 0 && purchases != null) {
                    for (g_2 purchase : purchases) {
                        if (billingManager.isValidPurchase(purchase)) {
                            // State is persisted, counted and announced before acknowledgePurchase
                            // is called. Each verified purchase increments count once.
                            billingManager.prefs.edit().putString("data", purchase.a).putString("signature", purchase.b).apply();
                            // Each verified purchase adds 1 to count and sets stale and ready, so
                            // two valid purchases in one batch add 2.
                            final TickCounter counter = billingManager.ticker;
                            counter.count += 1L;
                            counter.stale = true;
                            counter.ready = true;
                            billingManager.querying = false;
                            onStateChanged.run();
                            billingManager.acknowledgePurchase(purchase);
                            continue;
                        }
                        // A purchase that fails validation but whose a() mentions the lifetime
                        // product id only triggers the state callback.
                        if (purchase.a().contains("remove_ads_lifetime")) {
                            purchase.c.optInt("purchaseState", 1);
                            onStateChanged.run();
                        }
                    }
                    // After the loop, purchases are queried again, whether or not any were valid.
                    billingManager.queryPurchasesOrFallback();
                } else if (responseCode == 7) {
                    // Code 7 also re-queries purchases instead of reporting the response.
                    billingManager.queryPurchasesOrFallback();
                } else {
                    // Every other code, including 0 with a null list, only notifies the state
                    // callback.
                    onStateChanged.run();
                }
                break;
            }
            case 10: {
                final BillingManager billingManager = (BillingManager) target;
                final d billingResult = (d) arg;
                final ProductQueryResult queryResult = (ProductQueryResult) this.extra;
                if (billingResult.a == 0) {
                    for (f product : (List<f>) queryResult.details) {
                        final ArrayList offers = product.h;
                        // Only the lifetime product's offers are scanned, and a product with a
                        // null offer list is skipped.
                        if ("remove_ads_lifetime".equals(product.c) && offers != null) {
                            final int size = offers.size();
                            int index = 0;
                            // The scan stops at the first offer whose c field is null.
                            while (index < size) {
                                final Object offer = offers.get(index);
                                index++;
                                if (((s1.e_2) offer).c == null) {
                                    SystemClock.elapsedRealtime();
                                    break;
                                }
                            }
                        }
                    }
                }
                // The fallback runs after every product result, whatever the response code.
                billingManager.fallback.run();
                break;
            }
            default: {
                final UpdateManager updateManager = (UpdateManager) target;
                final File file = (File) arg;
                final Exception failure = (Exception) this.extra;
                // The cancelled flag is cleared on every completion, both failure and success.
                updateManager.cancelled = false;
                // A null file means the download or check failed; the failure may itself be null.
                if (file == null) {
                    updateManager.setStatus("업데이트 다운로드·검증 실패", false);
                    String s5;
                    // A null, missing or blank message uses the default advice text; otherwise the
                    // trimmed message is shown.
                    if (failure == null || failure.getMessage() == null || failure.getMessage().trim().isEmpty()) {
                        s5 = "네트워크와 저장공간을 확인한 후 다시 시도해 주세요.";
                    }
                    else {
                        s5 = failure.getMessage().trim();
                    }
                    updateManager.showDialog("제품 업데이트", "안전한 업데이트 파일을 준비하지 못했습니다.\n" + s5);
                    break;
                }
                updateManager.setStatus("다운로드 완료 · 설치 확인 필요", false);
                final MainActivity mainActivity8 = (MainActivity) updateManager.activity;
                // Without install permission, the file path is saved under pending_apk before the
                // settings screen opens, so the path is kept across that screen.
                if (!mainActivity8.getPackageManager().canRequestPackageInstalls()) {
                    ((SharedPreferences) updateManager.prefs).edit().putString("pending_apk", file.getAbsolutePath()).apply();
                    updateManager.setStatus("설치 권한 허용 후 자동으로 설치 화면을 엽니다", false);
                    try {
                        // Request code 5105 tags the result of the permission settings screen when
                        // it returns to the activity.
                        mainActivity8.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity8.getPackageName())), 5105);
                    }
                    catch (Exception ex4) {
                        // If the settings screen cannot be opened, a dialog tells the user to
                        // enable the setting manually.
                        updateManager.showDialog("설치 권한", "설정에서 AVS의 ‘이 출처의 앱 허용’을 켜 주세요.");
                    }
                    break;
                }
                // With permission already granted, installation starts at once.
                updateManager.installApk(file);
                break;
            }
        }
    }
}
