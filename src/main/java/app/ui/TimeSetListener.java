/*
 * Time-picker callback that writes the chosen time into a button as zero-padded HH:mm. It runs
 * onChange only when that text actually changes.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import app.lifecycle.ActivityTaskRunnable;

import java.util.Locale;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final Button button;

    public final ActivityTaskRunnable onChange;

    public TimeSetListener(Button button, ActivityTaskRunnable onChange) {
        this.button = button;
        this.onChange = onChange;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        // Locale.ROOT keeps the digits ASCII. For example, 9:05 becomes "09:05", and picking the
        // time already shown triggers nothing.
        String newTime = String.format(Locale.ROOT, "%02d:%02d", hour, minute);
        if (!newTime.contentEquals(button.getText())) {
            button.setText(newTime);
            button.setContentDescription("예약 시각 " + newTime);
            onChange.run();
        }
    }
}
