/*
 * Turns a date picked in a DatePickerDialog into an ISO yyyy-MM-dd string and forwards it to a
 * ResultConsumer.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.time.LocalDate;

public final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
            private final ResultConsumer callback;

            /**
             * The callback gets the text form; with kind 0, ResultConsumer parses it back with
             * LocalDate.parse.
             */
            public DatePickedListener(ResultConsumer callback) {
                this.callback = callback;
            }

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based
                callback.accept(LocalDate.of(year, month + 1, day).toString());
            }
        }
