/*
 * Turns one click into one of the activity's actions, picked by the integer actionId fixed when
 * the listener is built, so one class serves many buttons. Each case reads state through the
 * activity and its repository, then does one thing: switches tab, builds a themed dialog in code,
 * starts a system settings or document intent, or hands a worker and a completion callback to the
 * activity's button runners. Several cases read the repository's app-state store by string key
 * before they choose a path. Cases that launch outside activities catch the failure and fall back
 * to a toast or another intent, and any id without its own case reaches the default branch.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.BreakingNewsItem;
import com.jalrorio.mobile.model.ExitPolicyDescription;
import com.jalrorio.mobile.model.HorizonTradingPolicy;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.service.AutoTradeService;
import com.google.android.gms.internal.consent_sdk.w_2;
import com.google.android.gms.internal.play_billing.ListingMaster;

import app.bootstrap.DeferredTask;
import app.lifecycle.ActionRunnable;
import app.order.recovery.TradingService;
import app.tasks.CompletionRunnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is attached per control, and the pair of activity and actionId decides everything
 * the click does, so the listener keeps no other state.
 */
public final class MainActionListener implements View.OnClickListener {
    /**
     * Ids 0 through 28 have their own branches; any other value runs the default branch.
     */
    public final int actionId;
    public final MainActivity activity;

    public MainActionListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int id = actionId;
        // Nothing reassigns persist after this line, so the default branch always passes true.
        boolean persist = true;
        MainActivity a = activity;
        switch (id) {
            case 0: {
                w_2 form = a.consentForm;
                // A null form, or one whose c() returns false, makes the click do nothing.
                if (form == null || !form.c()) return;
                form.a = 5;
                ((MainActivityTask) form.c).run();
                try {
                    ListingMaster holder = (ListingMaster) form.b;
                    // The same completion runnable goes to both the issuing runnable and the
                    // deferred runnable.
                    CompletionRunnable completion = new CompletionRunnable(form, 2);
                    com.jalrorio.mobile.MainActivity action = (com.jalrorio.mobile.MainActivity) holder.j;
                    ActionRunnable issue = new ActionRunnable(8, holder, completion);
                    app.dispatch.ActionRunnable deferred = new app.dispatch.ActionRunnable(7, action, completion, issue);
                    // When autoStartPending is set, the chain runs at once; otherwise it is parked
                    // in chartCache for whoever runs it later, and nothing runs now.
                    if (action.autoStartPending) deferred.run(); else action.chartCache = deferred;
                } catch (RuntimeException e) {
                    // A RuntimeException from building or running the chain does not escape the
                    // click; it ends here with 5 passed to form.b.
                    form.b(5);
                }
                return;
            }
            case 1: {
                a.selectTab(5);
                return;
            }
            case 2: {
                // Only explains how to clear app data from the system app-info screen. The
                // positive button hands off to ServiceStopDialogListener with code 3, and cancel
                // has a null listener, so it only dismisses.
                a.createThemedDialog()
                        .setTitle("저장 데이터 관리")
                        .setMessage("Android 앱 정보에서 저장공간 > 데이터 삭제를 선택할 수 있습니다. 먼저 자동매매를 중지하고 필요한 기록을 내보내세요. 이 작업은 증권사 계좌 해지나 미체결 주문 취소가 아닙니다.")
                        .setNegativeButton("취소", null)
                        .setPositiveButton("앱 정보 열기", new ServiceStopDialogListener(a, 3))
                        .show();
                return;
            }
            case 3: {
                a.buildSettingsPage();
                return;
            }
            case 4: {
                // open website
                try {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.trading-app.example/"));
                    // The browsable category limits the intent to activities that accept links
                    // opened from a browser.
                    browser.addCategory(Intent.CATEGORY_BROWSABLE);
                    a.startActivity(browser);
                } catch (Exception e) {
                    // This runs when startActivity throws, for example because no activity can
                    // handle the intent.
                    a.showToast("웹 브라우저를 열 수 없습니다.");
                }
                return;
            }
            case 5: {
                // The checks run in a fixed order, and the first one that applies decides. If the
                // legacy-app warning was shown, nothing else happens.
                if (a.showLegacyAppWarning()) return;
                AccountConfig config = a.repository.configStore.loadConfig();
                if (!config.isValid()) {
                    // An invalid config opens tab 5, the same tab that ids 1 and 9 open, instead
                    // of starting anything.
                    a.selectTab(5);
                } else {
                    String blocked = a.repository.accountError();
                    // A non-empty account error blocks the start and is shown as a toast.
                    if (!blocked.isEmpty()) {
                        a.showToast(blocked);
                    } else if (config.isReal()
                            && !"accepted".equals(a.repository.database.getAppState("live_investment_risk_ack_v1"))) {
                        // A real account whose stored acknowledgement is not exactly "accepted"
                        // first gets the risk warning, and the AccountRunnable built with this
                        // config carries the flow on.
                        a.showRealInvestmentWarning(new AccountRunnable(a, config, 0));
                    } else if (a.repository.getAutoTradeSettings().confirmBeforeAutoTrade || config.isReal()) {
                        // A real account always gets the confirmation step, even when
                        // confirmBeforeAutoTrade is false. Only a non-real account with that
                        // setting off reaches startAutoTrade directly.
                        a.confirmAutoTrade(config);
                    } else {
                        a.startAutoTrade();
                    }
                }
                return;
            }
            case 6: {
                a.showScanResults();
                return;
            }
            case 7: {
                // auto-trade stop
                a.repository.setAutoTradeEnabled(false);
                Intent stop = new Intent(a, AutoTradeService.class)
                        .setAction("com.avs.aaa.AUTO_TRADE_STOP");
                try {
                    a.startService(stop);
                } catch (RuntimeException e) {
                    // When startService throws, the service is stopped directly instead, so the
                    // stop still takes effect.
                    a.stopService(new Intent(a, com.jalrorio.mobile.service.AutoTradeService.class));
                }
                // The toast says that holdings and orders already accepted by the broker are kept.
                // Only the automation is stopped.
                a.showToast("자동매매 중지 · 보유종목과 이미 접수된 주문은 유지됩니다.");
                a.updateAutoTradeStatus(a.flowLayout, false);
                a.scheduleInsightsRender();
                return;
            }
            case 8: {
                a.proceedOnboarding(null, view);
                return;
            }
            case 9: {
                a.selectTab(5);
                return;
            }
            case 10:
            case 11:
                // Ids 10 and 11 share one action, and the clicked view is passed on through
                // asButton.
                a.refreshBalance(MainActivity.asButton(view));
                return;
            case 12: {
                // while auto-trade is on, ask before refreshing the plan
                ActionRunnable run = new ActionRunnable(3, a, view);
                // One ActionRunnable is built either way. With auto-trade off it runs at once;
                // with auto-trade on it runs only when the dialog's positive button is pressed.
                if (!a.repository.isAutoTradeEnabled()) run.run();
                else a.createThemedDialog()
                        .setTitle("실행 중인 주문계획을 갱신할까요?")
                        .setMessage("자동매매가 켜져 있습니다. 갱신된 계획은 이후 자동매매에 반영됩니다.")
                        .setNegativeButton("취소", null)
                        .setPositiveButton("계획 갱신", new DialogRunnableClickListener(0, run))
                        .show();
                return;
            }
            case 13:
                // The false flag and the "checking receipt" busy label go to runButtonTask
                // together with a worker listener and a result consumer.
                a.runButtonTask((Button) view, "접수 확인 중", new PerformanceClickListener(a, 2),
                        new ScanResultConsumer(a, null, 0), false);
                return;
            case 14:
                // Only explains what an order plan does and does not send; there is no cancel
                // button.
                a.createThemedDialog()
                        .setTitle("주문계획과 실행 기준")
                        .setMessage("주문계획 생성만으로 증권사 주문은 전송되지 않습니다.\n\n"
                                + "• 매수검토: 추천종목점수·섹터분산·목표비중·계좌현금으로 수량 산정\n"
                                + "• 시장가 매수 버튼: 현재가와 증권사 현금 가능수량을 다시 확인한 뒤 해당 주문만 실행\n"
                                + "• 거래대기: 손절·익절 가격에 도달하기 전에는 실행 불가\n"
                                + "• 조건충족: 평단·수익률·보유수량을 주문 직전 재검증한 뒤 시장가 매도\n"
                                + "• 자동매매 실행 중에는 같은 검증 규칙으로 조건 충족 주문만 처리\n\n"
                                + "AVS 점수와 주문계획은 데이터 기반 의사결정 보조이며 수익을 보장하지 않습니다. 시세 지연·체결 슬리피지·시장 급변 가능성은 별도로 남습니다.")
                        .setPositiveButton("확인", null)
                        .show();
                return;
            case 15: {
                BreakingNewsItem item = a.breakingNewsItem;
                // With no news item loaded, the click asks for an insights refresh instead of
                // opening an empty dialog.
                if (item == null) {
                    a.refreshInsightsIfDue();
                    return;
                }
                LinearLayout content = a.createContainer(a.surfaceColor);
                content.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(10));
                TextView title = a.createText(item.title, 19f, a.primaryTextColor, Typeface.BOLD);
                title.setLineSpacing(0f, 1.12f);
                content.addView(title);
                TextView meta = a.createText(MainActivity.newsMetaText(item), 12f, a.mutedColor, Typeface.NORMAL);
                content.addView(meta, a.createFullWidthParams(7));
                // The summary is added only when it is non-empty, and it is cut to four lines with
                // an ellipsis.
                if (!item.summary.isEmpty()) {
                    TextView summary = a.createText(item.summary, 13f, a.mutedColor, Typeface.NORMAL);
                    summary.setLineSpacing(a.dp(2), 1.05f);
                    summary.setMaxLines(4);
                    summary.setEllipsize(TextUtils.TruncateAt.END);
                    content.addView(summary, a.createFullWidthParams(12));
                }
                WebView webView = new WebView(a);
                webView.setBackgroundColor(a.surfaceColor);
                WebSettings settings = webView.getSettings();
                // JavaScript, DOM storage, and file and content access are turned off, and mixed
                // content is never loaded, so the page shows as plain content.
                settings.setJavaScriptEnabled(false);
                settings.setDomStorageEnabled(false);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setSafeBrowsingEnabled(true);
                // Links are handled by ExternalLinkWebViewClient instead of the WebView's default
                // handling.
                webView.setWebViewClient(new ExternalLinkWebViewClient());
                webView.loadUrl(item.url);
                // A width of -1 is MATCH_PARENT, and the height is fixed so the page scrolls
                // inside the dialog.
                LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(-1, a.dp(430));
                webParams.topMargin = a.dp(14);
                content.addView(webView, webParams);
                AlertDialog newsDialog = a.createThemedDialog()
                        .setTitle("뉴스").setView(content)
                        .setNegativeButton("닫기", null).create();
                // The dismiss listener is given the WebView so it can deal with it once the dialog
                // closes.
                newsDialog.setOnDismissListener(new WebViewDismissListener(webView));
                newsDialog.show();
                // AlertDialog buttons exist only after show(), so coloring the button has to come
                // after that call.
                newsDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(a.accentColor);
                Window newsWindow = newsDialog.getWindow();
                if (newsWindow != null) {
                    newsWindow.setBackgroundDrawable(a.createDialogBackground(a.surfaceColor, a.borderColor2, 18));
                    // The dialog height is the smaller of 680dp and 90% of the screen height. If
                    // dp(680) gives 1870 pixels on a screen 2000 pixels tall, 0.9 × 2000 = 1800
                    // wins.
                    int height = Math.min(a.dp(680), (int) (a.getResources().getDisplayMetrics().heightPixels * 0.9f));
                    newsWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
                }
                return;
            }
            case 16: {
                Button giftFriend = MainActivity.asButton(view);
                TradingService recommendedRefresh = a.repository;
                // A null repository fails here at once, instead of later inside the background
                // work.
                Objects.requireNonNull(recommendedRefresh);
                MarketDataRefresher work = new MarketDataRefresher(recommendedRefresh, 1);
                PerformanceClickListener done = new PerformanceClickListener(a, 8);
                // The time of the last finished candidate scan is read before the run starts and
                // passed to AnalysisDialogConsumer together with the button, worker and completion
                // listener.
                long analysisStarted = MainActivity.parseTimestampMillis(
                        a.repository.database.getAppState("candidate_scan_completed_at"));
                a.runButtonAction(giftFriend, "추천종목분석 중", work, done, false,
                        new AnalysisDialogConsumer(analysisStarted, giftFriend, a, done, work,
                                "추천자료", "추천종목분석 중"));
                return;
            }
            case 17: {
                AlertDialog.Builder rankingDialog = a.createThemedDialog()
                        .setTitle("추천종목 순위 산정 기준");
                StringBuilder recent = new StringBuilder("최근 추천종목분석\n");
                // An empty sync_source_count is read as "no analysis yet", and then none of the
                // other sync keys are shown.
                if (a.repository.database.getAppState("sync_source_count").isEmpty()) {
                    recent.append("분석 기록 없음");
                } else {
                    recent.append("전체 조회 ")
                            .append(a.repository.database.getAppState("sync_source_count"))
                            .append(" · 상태 ")
                            .append(a.repository.database.getAppState("sync_status"))
                            .append(" · 시총 기준 미달 ")
                            .append(a.repository.database.getAppState("sync_market_cap_excluded"))
                            .append("\n최신 기술자료 ")
                            .append(a.repository.database.getAppState("sync_factor_valid"))
                            .append(" / ")
                            .append(a.repository.database.getAppState("sync_factor_total"))
                            .append("\n자료 수집 대기 ")
                            .append(a.repository.database.getAppState("candidate_recovery_count"))
                            .append("\n")
                            .append(a.repository.database.getAppState("candidate_strategy_counts"));
                    try {
                        // Parsing fails when the stored diagnostics are empty or not a JSON
                        // object. In that case no diagnostic lines are added and the rest of the
                        // message stays.
                        JSONObject d = new JSONObject(
                                a.repository.database.getAppState("candidate_selection_diagnostics"));
                        recent.append("\n진입조건 적격 ")
                                .append(d.optInt("entryEligibleUnique"))
                                .append(" · 최종 ")
                                .append(d.optInt("selected"));
                        String[] buckets = {"단기","중기","장기","알파 바이퍼"};
                        // The keys are built per bucket, for example "단기_eligible" and
                        // "단기_selected". optInt returns 0 for a missing key, so an absent bucket
                        // shows zeros.
                        for (String bucket : buckets) {
                            recent.append("\n").append(bucket)
                                    .append(" 적격 ")
                                    .append(d.optInt(bucket + "_eligible"))
                                    .append(" → 선정 ")
                                    .append(d.optInt(bucket + "_selected"));
                        }
                    } catch (JSONException e) {
                        // selection diagnostics are optional
                    }
                    // This fixed note about per-strategy limits is added only when an analysis
                    // record exists.
                    recent.append("\n34개 고정 제한 없음 · 전략별 최대10개\n"
                            + "중복·업종분산·진입조건으로 부족한 자리는 채우지 않습니다.");
                }
                rankingDialog
                        .setMessage(recent
                                + "\n\nAVS 순위는 수익확률 순위가 아니라 현재 데이터의 상대평가입니다.\n\n"
                                + "• 대상: 코스피·코스닥 시가총액 3,000억원 이상 종목. 필수자료 미확인은 수집 대기로 유지하고 복구 후 평가, 확인된 시총 기준 미달만 대상에서 제외\n"
                                + "• 단기: 돌파 25, 거래활성 18, 추세 16, RSI·변동성·위험도\n"
                                + "• 중기: 추세 25, 돌파 14, 규모·가격안정성 14, 섹터 10, 위험도\n"
                                + "• 장기: 장기추세 24, 규모·가격안정성 20, 섹터 14, 변동성 안정 12\n"
                                + "• 알파: 추세·셋업 각 18, 섹터 12, 규모·가격안정성 10, 돌파·위험도\n\n"
                                + "가중치는 합계로 나눠 점수를 계산합니다. 규모·가격안정성은 재무 품질 평가가 아닙니다.\n\n"
                                + "시총 3,000억원 이상 중 최신 일봉·전략 추세를 통과한 추천종목만 전략별 최대 10개, 동일 업종 최대 2개를 선정합니다. 부족한 자리는 채우지 않습니다. 전략 간 중복은 각 전략 내부 상대순위로 배정하며 동점은 거래대금순입니다.\n\n"
                                + "현재가가 20일 평균·저점 아래이면 반등 확인 대기입니다. 자료 일수는 분석 이력이며 수익 확률이 아닙니다.")
                        .setPositiveButton("확인", null)
                        .show();
                return;
            }
            case 18:
                // Ids 18 to 20 all open result views. Ids 19 and 20 set dataLoaded to false or
                // true before showing the scan results, and id 6 shows them without changing the
                // flag.
                a.showCandidateQueue(0);
                return;
            case 19:
                a.dataLoaded = false;
                a.showScanResults();
                return;
            case 20:
                a.dataLoaded = true;
                a.showScanResults();
                return;
            case 21: {
                MainActivity dialog = a;
                LinearLayout dialogRoot = dialog.createContainer(dialog.surfaceColor);
                // The tags mark the panel and the input so other code can look them up by tag.
                dialogRoot.setTag("watchlist:search-panel");
                dialogRoot.setPadding(dialog.dp(18), dialog.dp(8), dialog.dp(18), dialog.dp(12));
                EditText dialogQuery = dialog.createSearchField();
                dialogQuery.setTag("watchlist:search-input");
                dialogRoot.addView(dialog.createLabeledField("종목 검색", dialogQuery));
                LinearLayout dialogResults = dialog.createContainer(0);
                ScrollView resultScroll = new ScrollView(dialog);
                resultScroll.addView(dialogResults);
                // The dialog is created before the search listener is built, because
                // StockLookupConsumer receives it.
                AlertDialog menu = dialog.createThemedDialog().setTitle("관심종목 추가")
                        .setView(dialogRoot).setNegativeButton("닫기", null).create();
                StockLookupConsumer searchConsumer = new StockLookupConsumer(dialog, menu);
                ViewActionClickListener searchLookup = new ViewActionClickListener(dialog, dialogQuery, dialogResults, searchConsumer, 1);
                // The search button is added before the result scroll, so it sits between the
                // field and the results. The scroll has a fixed 240dp height.
                dialogRoot.addView(dialog.createToolButton("종목 검색", searchLookup), dialog.createFullWidthParams(10));
                dialogRoot.addView(resultScroll, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dialog.dp(240)));
                menu.show();
                return;
            }
            case 22: {
                Button recommendedRefresh = MainActivity.asButton(view);
                PerformanceClickListener marketWork = new PerformanceClickListener(a, 0);
                PerformanceClickListener marketDone = new PerformanceClickListener(a, 1);
                long marketStarted = MainActivity.parseTimestampMillis(
                        a.repository.database.getAppState("market_index_last_success_at"));
                // Follows the same pattern as id 16, but the start time comes from the last
                // successful market-index fetch.
                a.runButtonAction(recommendedRefresh, "시장정보 조회 중", marketWork, marketDone, false,
                        new AnalysisDialogConsumer(marketStarted, recommendedRefresh, a, marketDone, marketWork,
                                "시장정보", "시장정보 조회 중"));
                return;
            }
            case 23: {
                LinearLayout scopeBody = a.createContainer(0);
                scopeBody.setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(8));
                scopeBody.addView(a.createText(
                        "현재 운용 · " + a.repository.currentOperationMode().label,
                        16f, a.primaryTextColor, Typeface.BOLD));
                java.util.ArrayList<HorizonTradingPolicy> policies = new java.util.ArrayList<>();
                // MANUAL mode lists one manual policy built from the auto-trade settings, and
                // POSITION mode lists one policy for the current horizon. Any other mode lists all
                // four bucket policies.
                if (a.repository.currentOperationMode() == OperationMode.MANUAL) {
                    policies.add(HorizonTradingPolicy.manual(a.repository.getAutoTradeSettings()));
                } else if (a.repository.currentOperationMode() == OperationMode.POSITION) {
                    policies.add(HorizonTradingPolicy.forHorizon(a.repository.getTradingHorizon()));
                } else {
                    policies.add(HorizonTradingPolicy.forBucket("단기"));
                    policies.add(HorizonTradingPolicy.forBucket("중기"));
                    policies.add(HorizonTradingPolicy.forBucket("장기"));
                    policies.add(HorizonTradingPolicy.forBucket("알파 바이퍼"));
                }
                for (HorizonTradingPolicy policy : policies) {
                    // The second argument is true for every mode except MANUAL.
                    TextView item = a.createText(ExitPolicyDescription.describe(policy,
                                    a.repository.currentOperationMode() != OperationMode.MANUAL),
                            15f, a.primaryTextColor, Typeface.NORMAL);
                    scopeBody.addView(item, a.createFullWidthParams(16));
                }
                scopeBody.addView(a.createText("AI는 종목별 전략을 적용하며 기존 보유 전략을 유지합니다. "
                        + "수동 손절 설정은 AI·포지션 기준에 적용되지 않습니다. 보호가는 체결가를 보장하지 않습니다.",
                        13f, a.mutedColor, Typeface.NORMAL), a.createFullWidthParams(12));
                Switch replacementSwitch = a.createReminderSwitch("종목 교체 개선 검증",
                        a.repository.isReplacementValidationEnabled(), new DeferredTask(1));
                // the switch is only usable for non-real accounts in AI mode
                boolean demo = !a.repository.configStore.loadConfig().isReal()
                        && a.repository.currentOperationMode() == OperationMode.AI;
                replacementSwitch.setEnabled(demo);
                scopeBody.addView(replacementSwitch, a.createFullWidthParams(16));
                scopeBody.addView(a.createText("모의·가상 AI 운용 전용. 최소 보유기간 이후 "
                                + "보유 추세 약화와 동일 전략 점수 10점 이상 우위를 함께 확인합니다. "
                                + "실전 교체 기준은 승인 전 유지합니다.",
                        13f, a.mutedColor, Typeface.NORMAL),
                        a.createFullWidthParams(8));
                ScrollView scopeScroll = new ScrollView(a);
                scopeScroll.addView(scopeBody);
                a.createThemedDialog().setTitle("실제 청산 기준")
                        .setView(scopeScroll)
                        .setPositiveButton("확인", new RotationReviewClickListener(a, demo, replacementSwitch))
                        .setNegativeButton("취소", null)
                        .show();
                return;
            }
            case 24: {
                // exact alarm permission
                try {
                    // The package URI points the settings screen at this app's own entry.
                    android.net.Uri packageUri = android.net.Uri.parse("package:" + a.getPackageName());
                    a.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri));
                } catch (Exception e) {
                    a.showToast("시스템 설정에서 알람 권한을 허용하세요.");
                }
                return;
            }
            case 25: {
                PowerManager power = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
                // A missing PowerManager is treated as not exempt, so the request screen is still
                // tried.
                if (power == null || !power.isIgnoringBatteryOptimizations(a.getPackageName())) {
                    try {
                        a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                .setData(Uri.parse("package:" + a.getPackageName())));
                    } catch (Exception e) {
                        // When the per-app request cannot be started, the general
                        // battery-optimization list opens instead.
                        a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    }
                }
                return;
            }
            case 26: {
                // export diagnostics
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.KOREA).format(new Date());
                // The chosen document comes back to the activity's result handling under request
                // code 5002, and the zip is written there.
                a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip")
                        .putExtra(Intent.EXTRA_TITLE, "AVS_diagnostics_" + stamp + ".zip"), 5002);
                return;
            }
            case 27: {
                // Passes false to showOnboarding.
                a.showOnboarding(false);
                return;
            }
            case 28: {
                a.showPrivacyPolicy();
                return;
            }
            default:
                // Any unmatched id marks the account session active, with persist always true.
                a.accountSession.setActive(persist);
        }
    }
}
