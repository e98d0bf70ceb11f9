/*
 * A Runnable whose mode selects one of three steps in a realtime refresh cycle for the
 * controller's activity. Mode 0 polls and applies realtime updates, and mode 1 refreshes market
 * data. Both record any exception as a repository state entry instead of throwing. Mode 1 always
 * posts a mode-2 task to the activity's main handler, and that task reports to the controller that
 * the refresh has finished.
 */
package app.ui;

import android.os.Handler;

import app.realtime.RealtimeController;

import com.jalrorio.mobile.MainActivity;

public final class RealtimeTask implements Runnable {
    public final int mode;
    public final RealtimeController owner;

    public RealtimeTask(RealtimeController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity activity = (MainActivity) this.owner.activity;
                try {
                    activity.repository.pollRealtime();
                    activity.repository.applyRealtimeUpdates();
                } catch (Exception e) {
                    // The error text is stored under "realtime_error", so a failed poll ends
                    // quietly and leaves a trace in state.
                    activity.repository.putState("realtime_error", MainActivity.describeError(e));
                }
                break;
            case 1:
                RealtimeController controller = this.owner;
                MainActivity activity2 = (MainActivity) controller.activity;
                Handler handler = activity2.mainHandler;
                // 시장 갱신의 성공 여부와 관계없이 후속 처리를 메인 스레드에 예약한다.
                try {
                    activity2.repository.refreshMarket(false);
                } catch (Exception e) {
                    activity2.repository.putState("realtime_market_error", MainActivity.describeError(e));
                } finally {
                    // Posting from finally guarantees the finish callback on the main thread even
                    // when refreshMarket throws; without it, the controller would never hear that
                    // the refresh ended.
                    handler.post(new RealtimeTask(controller, 2));
                }
                break;
            default:
                // Any mode other than 0 or 1, in practice the mode 2 posted above, reports
                // completion to the controller.
                RealtimeController.onRefreshFinished(this.owner);
                break;
        }
    }
}
