/*
 * Moves the period shown in the performance view. Kind 0 steps back one window and any kind other
 * than 0 or 1 steps forward one. Both set the activity's lastSyncDate from the window's adjacent
 * date and rebuild the view. Kind 1 opens a date picker that starts at the window's end date, and
 * the chosen date passes through DatePickedListener and ResultConsumer into the same field and
 * rebuild.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.view.View;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.PerformanceWindow;
import com.avs.aaa.R;

import java.time.LocalDate;

public final class PeriodNavigationListener implements View.OnClickListener {

        private final int kind;
        private final MainActivity activity;
        private final PerformanceWindow window;

        public PeriodNavigationListener(MainActivity activity, PerformanceWindow window, int kind) {
            this.kind = kind;
            this.activity = activity;
            this.window = window;
        }

        @Override
        public void onClick(View view) {
            switch (kind) {
                case 0:
                    activity.lastSyncDate = window.adjacent(-1);
                    activity.buildPerformanceView();
                    break;
                case 1:
                    String to = window.to.toString();
                    ResultConsumer callback = new ResultConsumer(activity, 0);
                    LocalDate local = LocalDate.parse(to);
                    // The month is passed zero-based here, and DatePickedListener adds 1 back when
                    // a date is set.
                    DatePickerDialog dialog = new DatePickerDialog(activity, activity.darkMode ? R.style.Theme_AVSMobile_Dialog_Dark : R.style.Theme_AVSMobile_Dialog_Light, new DatePickedListener(callback), local.getYear(), local.getMonthValue() - 1, local.getDayOfMonth());
                    // Caps the picker at the current moment, so no future date can be chosen.
                    dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    dialog.setCustomTitle(activity.createDialogTitle("조회 기간 선택"));
                    dialog.show();
                    activity.styleDialog(dialog);
                    break;
                default:
                    activity.lastSyncDate = window.adjacent(1);
                    activity.buildPerformanceView();
                    break;
            }
        }
    }
