/*
 * One object serves as both a ThrowingSupplier and a ValueCallback, and kind picks the branch in
 * each. get treats kind 0 as the account connection and sends every other kind to the order
 * refresh. accept treats kind 1 as the connection success step and sends every other kind to the
 * delay notice. The connection branch writes account_execution_sync_status, which the success step
 * reads to choose its toast, so the success step relies on that branch having run first.
 */
package app.ui;

import app.alarm.AlarmScheduler;
import app.order.recovery.TradingService;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.PerformanceReport;

// ---------- 콜백 ----------
// 계좌 연결 작업과 그 결과 처리.
// kind=0: 계좌 연결(get), 1: 연결 성공 처리(accept), 그 외: 주문 조회 재시도(get)와 조회 지연 안내(accept).
public final class LoginCallback implements ThrowingSupplier, ValueCallback {
public final int kind; public final MainActivity activity; public final AccountConfig config;

public LoginCallback(MainActivity activity, AccountConfig config, int kind) { this.kind = kind; this.activity = activity; this.config = config; }

@Override public Object get() throws Exception {
 switch (this.kind) { case 0: { MainActivity activity2 = this.activity; AccountConfig config2 = this.config;
                TradingService tradingService = activity2.repository;
                // Locking the TradingService keeps the checks, the snapshot swap, the cost-basis
                // rebuild and the state writes from interleaving with other code that locks the
                // same service.
                synchronized (tradingService) {
                    // Virtual configs are rejected before the completeness check, so they never
                    // reach the broker call, even when complete.
                    if (config2.isVirtual()) throw new IllegalArgumentException("증권사 계좌 연결 정보가 올바르지 않습니다.");
                    if (!config2.isValid()) throw new IllegalArgumentException("App Key, App Secret, 계좌번호를 모두 입력하세요.");
                    // 잔고 조회로 연결을 확인하고, 실패하면 오류 상태를 기록한다.
                    AccountSnapshot snapshot = null;
                    try {
                        snapshot = tradingService.broker.fetchAccountSnapshot(config2);
                    } catch (Exception exception) {
                        // On failure, five state keys record the error, the time, the suggested
                        // action and a validity guess, and a 연결 실패 event is logged. The method
                        // then rethrows with the action text before the detail, keeping the
                        // original exception as the cause. Nothing after the try runs, so the
                        // service's previous snapshot stays in place.
                        String errorDetail = TradingService.describeError(exception);
                        tradingService.database.putState("account_connection_status", "오류");
                        tradingService.database.putState("account_connection_error", errorDetail);
                        tradingService.database.putState("account_connection_checked_at", String.valueOf(System.currentTimeMillis()));
                        tradingService.database.putState("account_connection_action", TradingService.connectionAction(config2, errorDetail));
                        tradingService.database.putState("account_validity", TradingService.isExpirySuspected(config2, errorDetail) ? "모의계좌/API 기간 만료 의심" : "증권사 응답 오류 · 유효기간 확인 필요");
                        tradingService.recordConnectionEvent(config2, "연결 실패", TradingService.connectionAction(config2, errorDetail));
                        throw new Exception(TradingService.connectionAction(config2, errorDetail) + " · " + errorDetail, exception);
                    }
                    // Order matters: the snapshot is stored before replaceCostBasis and
                    // rebuildRealizedTrades read its positions under the same account key.
                    tradingService.prepareConnection(config2);
                    tradingService.snapshot = snapshot;
                    tradingService.database.replaceCostBasis(tradingService.snapshot.positions, TradingService.accountKey(config2));
                    tradingService.database.rebuildRealizedTrades(tradingService.snapshot.positions, TradingService.accountKey(config2));
                    tradingService.onConnected(config2);
                    // 잔고 조회 성공 = 계좌 유효성 확인.
                    tradingService.database.putState("account_connection_status", "연결됨");
                    // The error text is reset to empty so an earlier failure message does not
                    // linger after a success.
                    tradingService.database.putState("account_connection_error", "");
                    tradingService.database.putState("account_connection_checked_at", String.valueOf(System.currentTimeMillis()));
                    tradingService.database.putState("account_connection_action", "현재 계좌·API 조합이 확인되었습니다.");
                    tradingService.database.putState("account_validity", config2.mode == AccountConfig.Mode.PAPER ? "증권사 API에서 유효기간을 제공하지 않음 · 연결 상태로 확인" : "증권사 API에서 유효기간을 제공하지 않음");
                    tradingService.database.putState("account_active_profile", TradingService.profileName(config2));
                    tradingService.recordConnectionEvent(config2, "연결 성공", "잔고·체결내역 조회 완료");
                    // syncResult starts at -1, so a logged exception from syncExecutions and any
                    // negative return both give 확인 필요; only zero or more gives 완료. A sync failure
                    // therefore never fails the connection itself.
                    int syncResult = -1;
                    try { syncResult = tradingService.syncExecutions(PerformanceReport.Period.YEAR); }
                    catch (Exception exception) { tradingService.logError(exception); }
                    tradingService.database.putState("account_execution_sync_status", syncResult >= 0 ? "완료" : "확인 필요");
                    return tradingService.snapshot;
                }
            } default: { MainActivity activity5 = this.activity; AccountConfig currentConfig5 = this.config;
                // 현재 설정으로 연결된 경우에만 주문 조회를 다시 시도한다. 실패하면 오류 문구를 돌려준다.
                String message = "";
                // The refresh runs only while this callback's config still matches the saved one.
                // Otherwise an empty string comes back, the same as on success.
                if (MainActivity.isActiveConfig(currentConfig5, activity5.repository.configStore.loadConfig())) {
                    try {
                        activity5.repository.refreshOrders();
                    } catch (Exception exception) {
                        // Refresh errors are turned into message text instead of being thrown.
                        message = MainActivity.errorMessage(exception);
                    }
                }
                return message; }
 }
}

@Override
public void accept(Object o) {
 switch (this.kind) {
        case 1: { MainActivity activity = this.activity; AccountSnapshot result = (AccountSnapshot) o;
                // Alarms are rescheduled first. The toast then picks one of three texts: the
                // virtual start, full success when the sync state reads 완료, or connected but needs
                // checking otherwise.
                AlarmScheduler.rescheduleAll(activity);
                String syncStatus = activity.repository.database.getAppState("account_execution_sync_status");
                activity.showToast(this.config.isVirtual() ? "가상투자를 시작합니다." : ("완료".equals(syncStatus) ? this.config.modeLabel() + " 계좌와 거래내역을 불러왔습니다." : this.config.modeLabel() + " 계좌 연결 완료 · 거래내역 조회를 확인하세요."));
                activity.selectTab(0); }
 break;
        // This path casts the value to String, so it expects the message from the order refresh
        // branch.
        default: { MainActivity activity4 = this.activity; AccountConfig currentConfig3 = this.config; String message = (String) o;
                // All UI is skipped when the activity is marked destroyed or the active config has
                // changed since the refresh, so a stale result neither opens a dialog nor rebuilds
                // a panel.
                if (!activity4.destroyed && MainActivity.isActiveConfig(currentConfig3, activity4.repository.configStore.loadConfig())) {
                    // An empty message means the refresh succeeded or was skipped, so no dialog
                    // appears.
                    if (!message.isEmpty()) activity4.createThemedDialog().setTitle("주문 접수 후 조회 지연").setMessage("주문은 이미 접수됐습니다. 다시 전송하지 말고 ‘체결·접수 확인’으로 조회하세요.\n".concat(message)).setPositiveButton("확인", null).show();
                    // The order plan panel is rebuilt only while tab 3 is showing, even when the
                    // message was empty.
                    if (activity4.currentTab == 3) activity4.buildOrderPlanPanel();
                } }
 break;
 }
}
}
