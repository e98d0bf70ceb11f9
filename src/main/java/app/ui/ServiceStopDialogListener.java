/*
 * Dialog button handler whose action code picks one MainActivity reaction. The options are a full
 * stop of background work, the privacy policy, continuing setup, app settings, a tab switch,
 * finishing the tutorial, or moving the task back. Action 0 does the most: it records an explicit
 * exit, cancels jobs and alarms, disables the service, stops two services, notifies the user and
 * ends the task. Codes above 7 fall to moveTaskToBack.
 */
package app.ui;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.alarm.AlarmScheduler;
import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.service.AutoTradeService;
import com.jalrorio.mobile.service.SyncJobService;

public final class ServiceStopDialogListener implements DialogInterface.OnClickListener {

    public final int action;

    public final MainActivity activity;

    public ServiceStopDialogListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int a = action;
        MainActivity mainActivity = activity;

        switch (a) {
            case 0 : {
                // The explicitly_exited flag in avs_service_lifecycle is written through the
                // application context before anything is stopped.
                mainActivity.getApplicationContext()
                    .getSharedPreferences("avs_service_lifecycle", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("explicitly_exited", true)
                    .apply();
                JobScheduler scheduler = (JobScheduler)
                    mainActivity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // getSystemService may return null, so job ids 2001 and 2002 are cancelled only
                // when a scheduler is present.
                if (scheduler != null) {
                    scheduler.cancel(2001);
                    scheduler.cancel(2002);
                }
                mainActivity.tradingService.setServiceEnabled(false);
                AlarmScheduler.cancelAllAlarms(mainActivity.getApplicationContext());

                ((AvsApplication) mainActivity.getApplicationContext()).repository
                    .putState("schedule_status", "사용 안 함");
                // AutoTradeService and SyncJobService are stopped only after the service flag is
                // off, the alarms are cancelled and schedule_status is updated.
                mainActivity.stopService(new Intent(mainActivity, AutoTradeService.class));
                mainActivity.stopService(new Intent(mainActivity, SyncJobService.class));
                mainActivity.tradingService.notifyUser("서비스 종료",
                    "사용자 종료 · 앱을 다시 열기 전까지 백그라운드 실행 중지");
                // finishAndRemoveTask closes the activity and removes its task, completing the
                // exit.
                mainActivity.finishAndRemoveTask();
                return;
            }
            case 1 : {
                mainActivity.showPrivacyPolicy();
                return;
            }
            case 2 : {
                mainActivity.continueSetup();
                return;
            }
            case 3 : {
                // Opens this app's system settings page, built from getPackageName().
                mainActivity.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + mainActivity.getPackageName())));
                return;
            }
            case 4 : {
                mainActivity.selectTab(5);
                return;
            }
            case 5 : {
                mainActivity.completeTutorial();
                return;
            }
            case 6 : {
                mainActivity.completeTutorial();
                mainActivity.showOnboarding(false);
                return;
            }
            case 7 : {
                try {
                    // Targets a fixed package name rather than getPackageName(). If the settings
                    // screen cannot be opened, a toast asks the user to remove the old version by
                    // hand.
                    mainActivity.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.jalrorio.mobile")));
                } catch (Exception ignore) {
                    mainActivity.showToast("설정 > 앱에서 구버전 AVS를 삭제하세요.");
                }
                return;
            }
            // Every other code, including unknown ones, sends the task to the background without
            // finishing it.
            default : mainActivity.moveTaskToBack(true);
        }
    }
}
