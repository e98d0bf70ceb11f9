package app.lifecycle;

import android.app.job.JobParameters;

import com.jalrorio.mobile.service.SyncJobService;

/**
 * A runnable chosen by kind: 3 refreshes the order plan (MainActivity, View), 8 opens the ad
 * privacy-options form (ListingMaster, CompletionRunnable), 15 runs a sync job's watchdog (SyncJobService,
 * JobParameters) and 16 downloads an update (UpdateManager, UpdateInfo).
 */
public final class ActionRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object arg;

    public ActionRunnable(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                // regenerates the plan on a worker: PerformanceClickListener 1 prepares, 5 reports and rebuilds
                com.jalrorio.mobile.MainActivity activity = (com.jalrorio.mobile.MainActivity) target;
                activity.runButtonAction(com.jalrorio.mobile.MainActivity.asButton((android.view.View) arg), "주문계획 생성 중",
                        new app.ui.PerformanceClickListener(activity, 1), new app.ui.PerformanceClickListener(activity, 5), false);
                break;
            }
            case 8:
                // the privacy-options form (a stand-in without a screen) is dismissed at once, without error
                new app.ui.AdOptionCallback((com.google.android.gms.internal.play_billing.ListingMaster) target, (app.tasks.CompletionRunnable) arg).onResult(null);
                break;
            case 15: {
                SyncJobService service = (SyncJobService) target;
                boolean failed = false;
                try {
                    service.runWatchdog();
                } catch (Exception e) {
                    // a failed run asks the scheduler for a retry with the job's backoff
                    failed = true;
                }
                service.jobFinished((JobParameters) arg, failed);
                break;
            }
            case 16: {
                // downloads the APK with progress, checks its SHA-256, then hands the file (or the
                // failure) to app.dispatch.ActionRunnable's install branch on the main thread
                animation.UpdateManager manager = (animation.UpdateManager) target;
                app.update.UpdateInfo info = (app.update.UpdateInfo) arg;
                java.io.File file = new java.io.File(manager.activity.getCacheDir(), "avs-update.apk");
                Exception failure = null;
                try {
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(info.apkUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    int code = connection.getResponseCode();
                    if (code != 200) { connection.disconnect(); throw new java.io.IOException("업데이트 서버 HTTP " + code); }
                    long total = connection.getContentLengthLong();
                    java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                    try (java.io.InputStream in = connection.getInputStream(); java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                        byte[] buffer = new byte[65536];
                        long done = 0;
                        int shown = -1;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            if (manager.cancelled) throw new java.io.IOException("다운로드를 취소했습니다.");
                            out.write(buffer, 0, n);
                            digest.update(buffer, 0, n);
                            done += n;
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != shown) {
                                shown = percent;
                                manager.activity.mainHandler.post(new app.ui.ScrollTask(percent, 2, manager));
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest.digest()) hex.append(String.format("%02x", b));
                    if (!hex.toString().equalsIgnoreCase(info.sha256)) throw new java.io.IOException("업데이트 파일 검증에 실패했습니다.");
                } catch (Exception e) {
                    failure = e;
                    file.delete();
                }
                manager.downloadStarted = false;
                manager.activity.mainHandler.post(new app.dispatch.ActionRunnable(11, manager, failure == null ? file : null, failure));
                break;
            }
        }
    }
}
