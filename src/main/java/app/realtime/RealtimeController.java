package app.realtime;

import app.ui.RealtimeTask;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.KoreaMarketSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The realtime loop: on its own worker, polls quotes (RealtimeTask 0) and then refreshes the market
 * (RealtimeTask 1), which posts the finish step back; the next round is posted from there. Like the
 * PeriodicTask loops it stops while the activity is destroyed or paused and is posted again on resume.
 */
public final class RealtimeController implements Runnable {
    public final MainActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean running;

    public RealtimeController(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (running || activity.destroyed || activity.adRequested) return;
        running = true;
        executor.execute(new RealtimeTask(this, 0));
        executor.execute(new RealtimeTask(this, 1));
    }

    public static void onRefreshFinished(RealtimeController controller) {
        MainActivity activity = controller.activity;
        controller.running = false;
        if (activity.destroyed || activity.adRequested) return;
        if (activity.currentTab == 0) {
            activity.updateTicker();
            activity.refreshMarkets();
        }
        // Every 15 s inside the monitoring window, 60 s outside it, as the market loop.
        activity.mainHandler.postDelayed(controller, KoreaMarketSession.isMonitoringWindow(activity.loading) ? 15000L : 60000L);
    }
}
