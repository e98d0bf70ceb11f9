/*
 * On click, stores a fixed boolean as the container's tag, then asks the activity to redraw the
 * schedule into that container with the new tag in place.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.jalrorio.mobile.MainActivity;

/** 토글 값을 컨테이너 tag에 저장한 뒤 컨테이너를 다시 그립니다. */
public final class ToggleTagClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final LinearLayout container;
    public final boolean tagValue;

    public ToggleTagClickListener(MainActivity activity, LinearLayout container, boolean tagValue) {
        this.activity = activity;
        this.container = container;
        this.tagValue = tagValue;
    }

    @Override
    public final void onClick(View view) {
        container.setTag(tagValue);
        activity.renderSchedule(container);
    }
}
