/*
 * Drives one preparation run for automated trading against a shared TradingService and its state
 * database, using the preparation type as the prefix of the stage, status and error keys it
 * writes. checkAccount clears readiness and prepares the account, refreshAndSync optionally
 * refreshes and syncs, rebuildPlan decides the plan, setStage records progress, and
 * finishVerification stamps readiness. The stamps finishVerification writes are the same keys
 * rebuildPlan reads to judge whether a prepared plan is still current.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.AutoTradeRecoveryPolicy;
import com.jalrorio.mobile.model.OpeningPlanPolicy;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.OperationResult;
import com.google.android.gms.internal.ads.cs;

import app.profile.MultiCallbackAdapter;

import java.util.function.BooleanSupplier;

public final class AutoPreparationTask {
    public final TradingService session;
    public final String preparationType;
    public final boolean refresh;
    public final boolean openingPlan;
    /**
     * Passed to MultiCallbackAdapter.checkNotCancelled before and after the refresh flags change
     * during refreshAndSync.
     */
    public final BooleanSupplier waitCondition;
    public final boolean forceRebuild;
    public final boolean skipVerification;

    public AutoPreparationTask(TradingService session, String preparationType, boolean refresh, boolean openingPlan, BooleanSupplier waitCondition, boolean forceRebuild, boolean skipVerification) {
        this.session = session;
        this.preparationType = preparationType;
        this.refresh = refresh;
        this.openingPlan = openingPlan;
        this.waitCondition = waitCondition;
        this.forceRebuild = forceRebuild;
        this.skipVerification = skipVerification;
    }

    public final void checkAccount() throws Exception {
        TradingService session = this.session;
        TradeStateDatabase database = session.database;
        // Readiness is cleared up front; finishVerification writes it again only after its checks
        // pass, since each failing branch there returns before the writes.
        database.putState("preparation_ready_context", "");
        database.putState(preparationType.concat("_error"), "");
        if (session.configStore.loadConfig().isValid()) {
            session.prepareAccount();
            session.loadAccountState();
            return;
        }
        cs.throwIllegalState("계좌 설정을 확인하세요.");
    }

    public final void refreshAndSync() throws Exception {
        // Manual mode skips refresh, sync and the final synced check.
        if (session.currentOperationMode() == OperationMode.MANUAL) {
            return;
        }
        if (refresh || openingPlan) {
            session.setRefreshing(true);
            MultiCallbackAdapter.checkNotCancelled(waitCondition);
            if (refresh) {
                session.setSyncing(false);
            }
            MultiCallbackAdapter.checkNotCancelled(waitCondition);
        }
        // Sync runs when refresh or opening plan is requested, a scan is pending, or the session
        // is not synced; with both flags false, no pending scan and already synced, it is skipped.
        if (refresh || openingPlan || session.isScanPending() || !session.isSynced()) {
            session.runSync();
        }
        // Checked again after the sync, using the stored sync_error text with a prefix.
        if (!session.isSynced()) {
            cs.throwPrefixedIllegalState(session.database.getAppState("sync_error"), "추천종목분석 확인 필요 · ");
        }
    }

    public final OperationResult rebuildPlan() {
        // The prepared plan counts as current only when the context key matches the last verified
        // one, the ready time passes isFresh with 300000 ms (five minutes), and plan_version still
        // equals the revision recorded at readiness.
        boolean prepared = session.contextKey().equals(session.database.getAppState("preparation_last_context"))
                && session.isFresh("preparation_ready_at", 300000L)
                && session.database.getAppState("plan_version")
                .equals(session.database.getAppState("preparation_ready_revision"));
        // Forced or opening-plan runs request a rebuild, and an opening plan is never reported as
        // prepared; the result is applied to the session only on refresh or opening-plan runs.
        OperationResult result = session.decide(session.currentOperationMode(), session.getTradingHorizon(),
                AutoTradeRecoveryPolicy.shouldRebuildPreparedPlan(forceRebuild || openingPlan,
                        refresh, prepared && !openingPlan, "auto_preparation".equals(preparationType)),
                true, refresh || openingPlan, false, skipVerification);
        if (refresh || openingPlan) {
            session.applyResult(result);
        }
        return result;
    }

    public final void setStage(String stage) {
        session.database.putState(preparationType.concat("_stage"), stage);
        // Only the completion label maps to the completed status; every other stage reads as in
        // preparation, and for the auto_preparation type the auto-trade status follows the same
        // split.
        session.database.putState(preparationType.concat("_status"), "완료".equals(stage) ? "완료" : "준비 중");
        if ("auto_preparation".equals(preparationType)) {
            session.setAutoTradeStatus("완료".equals(stage) ? "자동매매 대기" : "자동매매 준비 중", stage);
        }
    }

    public final void finishVerification() {
        TradeStateDatabase database = session.database;
        // In partial-watch status the market error is not consulted and the quote error text is
        // passed on instead; either path returns without recording readiness.
        boolean partialWatch = "부분 감시".equals(database.getAppState("operation_status"));
        if (!partialWatch) {
            String marketError = database.getAppState("operation_market_error");
            if (!marketError.isEmpty()) {
                cs.throwIllegalState("시장 조회 실패 · " + marketError);
                return;
            }
        }
        if (partialWatch) {
            cs.throwIllegalState(database.getAppState("virtual_trading_quote_error"));
            return;
        }
        // Skipping verification clears the ready context but leaves the other readiness stamps as
        // they were.
        if (skipVerification) {
            database.putState("preparation_ready_context", "");
            return;
        }
        if (openingPlan && session.currentOperationMode() != OperationMode.MANUAL) {
            // With no candidate snapshot the scan start is 0, which canCertify compares with the
            // recorded scan completion time and now.
            long candidateScanStart = session.candidateSnapshot == null
                    ? 0L : session.candidateSnapshot.updatedAt;
            long candidateScanVerifiedAt = session.timestampOf("candidate_scan_completed_at", 0L);
            if (!OpeningPlanPolicy.canCertify(candidateScanStart, candidateScanVerifiedAt,
                    System.currentTimeMillis())) {
                cs.throwIllegalState("개장 후 시장·추천자료 시각 확인 필요 · 신규 주문 보류, 보유종목 보호 감시 유지");
                return;
            }
        }
        database.putState("preparation_ready_context", session.contextKey());
        database.putState("preparation_last_context", session.contextKey());
        database.putState("preparation_ready_at", String.valueOf(System.currentTimeMillis()));
        database.putState("preparation_ready_revision", database.getAppState("plan_version"));
        // Opening-plan runs also record, per account key, when verification happened and which
        // opening data date it used.
        if (openingPlan) {
            database.putState("opening_plan_verified_".concat(session.accountKey()),
                    String.valueOf(System.currentTimeMillis()));
            database.putState("opening_plan_verified_".concat(session.accountKey()).concat("_data_date"),
                    database.getAppState("opening_data_ready_date"));
            session.logEvent("opening_plan_verified",
                    "개장 후 계좌·추천종목·주문계획 재검증 완료");
        }
    }
}
