/*
 * Saves the schedule form when clicked. It reads three HH:mm times and four switches and rejects
 * malformed times or a stop time that is not after the start. It then writes seven state keys,
 * reschedules every alarm and refreshes the schedule views and the settings summary. Validation
 * always happens before any write, so a rejected click leaves the stored schedule untouched.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.alarm.AlarmScheduler;
import app.order.recovery.TradeStateDatabase;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ScheduleSettings;
import com.google.android.gms.internal.ads.cs;

public final class ScheduleSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button autoTradeTimeInput;
    public final Switch autoTradeSwitch;
    public final TextView statusText;
    public final Button operationTimeInput;
    public final Switch operationSwitch;
    public final Switch intradaySwitch;
    public final Switch stopSwitch;
    public final LinearLayout container;
    public final Button stopTimeInput;

    /**
     * The constructor takes its arguments in a different order from the field declarations: the
     * three time buttons come first, then the four switches, then the status text and the
     * container.
     */
    public ScheduleSaveListener(
            MainActivity activity,
            Button operationTimeInput,
            Button autoTradeTimeInput,
            Button stopTimeInput,
            Switch operationSwitch,
            Switch autoTradeSwitch,
            Switch intradaySwitch,
            Switch stopSwitch,
            TextView statusText,
            LinearLayout container
    ) {
        this.activity = activity;
        this.operationTimeInput = operationTimeInput;
        this.autoTradeTimeInput = autoTradeTimeInput;
        this.stopTimeInput = stopTimeInput;
        this.operationSwitch = operationSwitch;
        this.autoTradeSwitch = autoTradeSwitch;
        this.intradaySwitch = intradaySwitch;
        this.stopSwitch = stopSwitch;
        this.statusText = statusText;
        this.container = container;
    }

    @Override
    public final void onClick(View v) {
        // The times are trimmed, so surrounding spaces typed into the button text do not fail
        // validation.
        String operation = operationTimeInput.getText().toString().trim();
        String autoTrade = autoTradeTimeInput.getText().toString().trim();
        String stop = stopTimeInput.getText().toString().trim();
        // All three times must pass, even for features whose switch is off.
        if (!ScheduleSettings.isValid(operation)
                || !ScheduleSettings.isValid(autoTrade)
                || !ScheduleSettings.isValid(stop)) {
            activity.showToast("시간은 24시간 형식 HH:mm으로 입력하세요. 예: 09:00");
            return;
        }
        ScheduleSettings settings = new ScheduleSettings(
                operationSwitch.isChecked(),
                autoTradeSwitch.isChecked(),
                intradaySwitch.isChecked(),
                operation,
                autoTrade,
                stopSwitch.isChecked(),
                stop
        );
        // The settings object decides whether the stop time falls after the start; failing this
        // check stops the save before anything is stored.
        if (!settings.hasValidStopOrder()) {
            activity.showToast("거래 종료는 사전 분석·운용 시작 이후로 설정하세요.");
            return;
        }
        TradeStateDatabase database = activity.repository.database;
        if (!settings.hasValidStopOrder()) {
            cs.v("거래 종료 시각은 운용 시작 이후여야 합니다.");
            return;
        }
        // Boolean values are stored as the strings "true" or "false" through String.valueOf.
        database.putState("schedule_operation_enabled", String.valueOf(settings.operationEnabled));
        database.putState("schedule_auto_trade_enabled", String.valueOf(settings.autoTradeEnabled));
        database.putState("schedule_intraday_enabled", String.valueOf(settings.intradayReevaluationEnabled));
        database.putState("schedule_operation_time", settings.operationTime);
        database.putState("schedule_auto_trade_time", settings.autoTradeTime);
        database.putState("schedule_stop_enabled", String.valueOf(settings.stopEnabled));
        database.putState("schedule_stop_time", settings.stopTime);
        // Rescheduling runs only after all seven keys are written.
        AlarmScheduler.rescheduleAll(activity);
        statusText.setVisibility(View.GONE);
        activity.renderSchedule(container);
        // The summary reads the switches again and shows "꺼짐" in place of a time when a feature is
        // off.
        activity.setSettingsValue("schedule", "운용 시작 " + (autoTradeSwitch.isChecked() ? autoTrade : "꺼짐") + " · 거래 종료 " + (stopSwitch.isChecked() ? stop : "꺼짐"));
        activity.showToast("스케줄 설정을 저장했습니다.");
    }
}
