/*
 * Pairs background work with its UI follow-up for MainActivity: get() is the supplier half and
 * accept() the callback half, each selected by mode. get() fetches market data for 0, builds a
 * summary and schedules a sync if needed for 2, and runs operation preparation for 1 and any other
 * mode. accept() handles modes 1, 3, 5, 6 and 7, and treats every other value as a list of scan
 * results. The two switches number modes separately: for example, mode 1 runs preparation in get()
 * but expects a MarketSnapshot in accept().
 */
package app.ui;

import com.jalrorio.mobile.MainActivity;
import app.order.recovery.AlwaysTrueCondition;
import app.order.recovery.TradingService;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.OperationResult;
import com.jalrorio.mobile.model.OrderOutcome;
import com.jalrorio.mobile.service.SyncJobService;

import java.util.List;

public final class PerformanceClickListener implements ThrowingSupplier, ValueCallback {
    public final int mode;
    public final MainActivity activity;

    public PerformanceClickListener(MainActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object get() throws Exception {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                return activity.repository.fetchMarket(true);
            case 1:
            default:
                TradingService repository = activity.repository;
                // prepare runs first, with the current operation mode and the active config,
                // before runAutoPreparation is tagged "operation_preparation".
                repository.prepare(repository.currentOperationMode(), activity.repository.activeConfig());
                return repository.runAutoPreparation("operation_preparation", true, new AlwaysTrueCondition(1), false);
            case 2:
                String localSummary;
                try {
                    localSummary = activity.repository.buildSummary();
                } catch (Exception e) {
                    // A failed summary is not rethrown; it becomes text holding the error
                    // description and the repository's error details, so the callback still
                    // receives a String.
                    localSummary = "조회 실패 · " + MainActivity.describeError(e) + "\n" + activity.repository.errorDetails();
                }
                // This sync check runs whether the summary succeeded or failed.
                if (activity.repository.needsSync()) {
                    SyncJobService.scheduleOneShotSync(activity, false);
                }
                return localSummary;
        }
    }

    @Override
    public void accept(Object value) {
        int mode = this.mode;
        MainActivity activity = this.activity;

        switch (mode) {
            case 1:
                MarketSnapshot _value = (MarketSnapshot) value;
                activity.showToast("시장정보를 갱신했습니다.");
                activity.requestRefresh(true);
                activity.requestMarketRefresh(true);
                // The scroll offset is read before buildHomeView replaces the content, then
                // restored by a ScrollTask; without a scroll view the offset is 0 and nothing is
                // posted.
                int scrollY = activity.scrollView == null ? 0 : activity.scrollView.getScrollY();
                activity.buildHomeView();
                if (activity.scrollView != null) {
                    activity.scrollView.post(new ScrollTask(scrollY, 0,activity.scrollView));
                }
                return;
            default:
                List<?> _value1 = (List<?>) value;
                // The toast combines the stored sync_status value with the list size, so 25
                // results show a count of 25.
                activity.showToast("추천종목분석 " + activity.repository.database.getAppState("sync_status") + " · " + _value1.size() + "종목");
                activity.showScanResults();
                return;
            case 3:
                Integer _value2 = (Integer) value;
                // A negative count means the lookup failed: -1 reports failure and says that
                // stored history is shown, while 12 reports twelve updated fills.
                String scanStatus = _value2 < 0 ? "조회 실패 · 저장된 내역을 표시합니다." : "선택 기간 체결내역 " + _value2 + "건을 갱신했습니다.";
                activity.showToast(scanStatus);
                // The performance view is rebuilt only when currentTab is 4.
                if (activity.currentTab == 4) activity.buildPerformanceView();
                return;
            case 5:
                OperationResult _value3 = (OperationResult) value;
                String allocation = activity.repository.database.getAppState("portfolio_allocation_summary");
                // A stored "true" for plan_reference_only wins and says nothing is sent now.
                // Otherwise, an empty plan with a non-empty allocation summary shows 0 plus that
                // summary, and any other case reports the plan count, such as 3 orders.
                String planStatus = "true".equals(activity.repository.database.getAppState("plan_reference_only"))
                        ? "장외 참고계획 " + _value3.orders.size() + "건 · 개장 후 재생성하며 지금 주문은 전송하지 않습니다."
                        : _value3.orders.isEmpty() && !allocation.isEmpty()
                        ? "주문계획 0건 · " + allocation
                        : "주문계획 " + _value3.orders.size() + "건을 생성했습니다.";
                activity.showToast(planStatus);
                activity.buildOrderPlanPanel();
                return;
            case 6:
                // The outcome is shown before the plan panel is rebuilt.
                activity.showOrderResultDialog((OrderOutcome) value);
                activity.buildOrderPlanPanel();
                return;
            case 7:
                AccountSnapshot _value4 = (AccountSnapshot) value;
                // The message follows whether the config loaded now is virtual. Only currentTab 0 or
                // 2 triggers a rebuild.
                activity.showToast(activity.repository.configStore.loadConfig().isVirtual() ? "가상투자 잔고를 갱신했습니다." : "계좌 연결과 잔고 조회가 완료됐습니다.");
                int tab = activity.currentTab;
                if (tab == 0) activity.buildHomeView();
                else if (tab == 2) activity.buildPortfolioView();
        }
    }
}
