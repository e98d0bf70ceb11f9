/*
 * Holds a single final MainActivity reference so the activity can be passed around as one object.
 */
package app.ui;

import com.jalrorio.mobile.MainActivity;

public final class ActivityHolder {
        public final MainActivity activity;

        public ActivityHolder(MainActivity activity) {
            this.activity = activity;
        }
    }
