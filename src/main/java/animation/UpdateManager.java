/*
 * Checks for a newer app build on a single worker thread, reports the outcome on the main thread
 * through status text and dialogs, and installs a downloaded APK through a PackageInstaller
 * session. A check sets checking, fetches on the executor, then posts onChecked back through the
 * activity's main handler, which clears the flag. The download path shares downloadStarted and
 * cancelled with app.lifecycle.ActionRunnable kind 16, whose result ends in installApk. Every
 * status change passes through setStatus, so the last text survives in status even while no
 * statusView is attached.
 */
package animation;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import app.dispatch.CheckBoxClickListener;
import app.factory.UpdateChecker;
import app.ui.ChoiceClickListener;
import app.update.UpdateInfo;
import com.jalrorio.mobile.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The self-updater: checks update.json (at most every 6 h unless asked), offers a newer version,
 * downloads it (app.lifecycle.ActionRunnable 16) and hands the verified APK to the installer.
 * The settings page sets statusView while it shows the update row.
 */
public final class UpdateManager {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    /**
     * A single thread runs checks one after another, never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * While true, checkForUpdate refuses to start; ActionRunnable kind 16 clears it when its
     * download ends, whether it succeeded or failed.
     */
    public boolean downloadStarted;
    /**
     * Read by the download loop before each buffer is written; setting it aborts the download and
     * deletes the partial file.
     */
    public boolean cancelled;
    /**
     * Guards against overlapping checks; set on the calling thread and cleared only in onChecked
     * on the main thread.
     */
    public boolean checking;
    public String status = "";
    public CheckBoxClickListener statusView;

    public UpdateManager(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("avs_update", 0);
    }

    /** The "업데이트 확인" button: a check that reports its result even when up to date. */
    public void setActive(boolean manual) {
        checkForUpdate(manual);
    }

    public void checkForUpdate(boolean manual) {
        // A second call while a check or download is running is dropped silently, with no status
        // change.
        if (checking || downloadStarted) return;
        checking = true;
        setStatus("업데이트 확인 중", true);
        executor.execute(() -> {
            UpdateInfo info = null;
            Exception error = null;
            try {
                info = new UpdateChecker(9).fetchUpdate();
                // The timestamp is written only when fetchUpdate returns without throwing, so a
                // failed attempt leaves the previous check time.
                prefs.edit().putLong("last_check_at", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                error = e;
            }
            // The lambda needs effectively final copies of the two locals that the try block
            // assigns.
            UpdateInfo result = info;
            Exception failure = error;
            activity.mainHandler.post(() -> onChecked(result, failure, manual));
        });
    }

    /**
     * Runs on the main thread, so clearing checking and touching the views needs no locking.
     */
    private void onChecked(UpdateInfo info, Exception error, boolean manual) {
        checking = false;
        if (info == null) {
            setStatus("업데이트 확인 실패 · 네트워크를 확인해 주세요", false);
            // A failed automatic check only updates the status line; the dialog appears only for a
            // manual check.
            if (manual) showDialog("제품 업데이트", "업데이트 정보를 확인하지 못했습니다.\n" + MainActivity.describeError(error));
            return;
        }
        // Example: installed 12 and offered 12 gives "up to date", while offered 13 shows the
        // download dialog; an unreadable installed version counts as 0, so any offer wins.
        if (info.versionCode <= installedVersionCode()) {
            setStatus("최신 버전입니다", false);
            return;
        }
        setStatus("신버전 " + info.versionName + " 사용 가능", false);
        // The status is still recorded, but no dialog is built on a destroyed activity.
        if (activity.destroyed) return;
        activity.createThemedDialog().setTitle("제품 업데이트")
                .setMessage("신버전 " + info.versionName + "을 설치할 수 있습니다.\n" + info.releaseNotes)
                .setNegativeButton("나중에", null)
                .setPositiveButton("다운로드", new ChoiceClickListener(1, this, info))
                .show();
    }

    private long installedVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * status keeps the text for a view attached later; the view is updated only if one is attached
     * now.
     */
    public void setStatus(String text, boolean busy) {
        status = text;
        if (statusView != null) statusView.showStatus(text, busy);
    }

    public void showStatus(String text, boolean busy) {
        setStatus(text, busy);
    }

    public void showDialog(String title, String message) {
        if (activity.destroyed) return;
        activity.createThemedDialog().setTitle(title).setMessage(message).setPositiveButton("확인", null).show();
    }

    /** Streams the APK into a PackageInstaller session; the system then asks the user to confirm. */
    public void installApk(File file) {
        // The key is cleared before any install step, so it stays removed even when the install
        // fails.
        prefs.edit().remove("pending_apk").apply();
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // MODE_FULL_INSTALL replaces the whole package with the single streamed APK.
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("avs.apk", 0, file.length())) {
                    byte[] buffer = new byte[65536];
                    // The loop stops at end of stream (-1); the declared file.length() must match
                    // the bytes written.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    // fsync flushes the data into the session before commit.
                    session.fsync(out);
                } catch (Exception e) {
                    // Abandoning frees the half-written session, and the rethrow reaches the outer
                    // catch, which reports the failure.
                    session.abandon();
                    throw e;
                }
                Intent intent = new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The sessionId doubles as the request code, which keeps each session's
                // PendingIntent distinct. FLAG_MUTABLE lets the installer add its status extras
                // when it relaunches MainActivity, and SINGLE_TOP reuses the running instance.
                session.commit(PendingIntent.getActivity(activity, sessionId, intent, PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            setStatus("설치 화면을 여는 중", false);
        } catch (Exception e) {
            setStatus("업데이트 설치 실패", false);
            showDialog("제품 업데이트", "설치를 시작하지 못했습니다.\n" + MainActivity.describeError(e));
        }
    }
}
