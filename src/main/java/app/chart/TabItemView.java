/*
 * Builds one tab button. A clickable outer vertical layout holds a centered container that stacks
 * a thin indicator bar, an IconView and a text label. setActive is the single place that switches
 * all three between the active and inactive colors. The constructor ends by calling it, so a new
 * tab starts with the inactive look. All sizes are converted from dp through dp().
 */
package app.chart;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;

public final class TabItemView extends LinearLayout {

    public final LinearLayout container;
    public final IconView icon;
    public final TextView label;
    public final View indicator;
    public final int activeColor;
    public final int inactiveColor;

    public TabItemView(
            MainActivity activity,
            int iconType,
            String label,
            int activeColor,
            int inactiveColor) {
        super(activity);
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(0, dp(2), 0, dp(2));
        setClickable(true);
        setFocusable(true);

        container = new LinearLayout(activity);
        container.setOrientation(VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dp(2), dp(3), dp(2), dp(2));

        indicator = new View(activity);
        LinearLayout.LayoutParams indicatorParams =
                new LayoutParams(dp(18), dp(2));
        indicatorParams.bottomMargin = dp(2);
        container.addView(indicator, indicatorParams);

        icon = new IconView(activity, iconType, inactiveColor);
        container.addView(icon, new LayoutParams(dp(27), dp(27)));

        this.label = new TextView(activity);
        this.label.setText(label);
        this.label.setTextSize(12f);
        this.label.setTextColor(inactiveColor);
        this.label.setGravity(Gravity.CENTER);
        this.label.setIncludeFontPadding(false);
        this.label.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        LinearLayout.LayoutParams labelParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(1);
        container.addView(this.label, labelParams);

        container.setMinimumHeight(dp(54));
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The content description appends a fixed suffix to the label text for screen readers.
        setContentDescription(label + " 탭");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setActive(false);
    }

    public void setActive(boolean active) {
        final int color = active ? activeColor : inactiveColor;
        icon.setIconColor(color);
        icon.setActive(active);
        label.setTextColor(color);
        int fill = active ? activeColor : Color.TRANSPARENT;
        int stroke = active ? activeColor : Color.TRANSPARENT;
        // A new drawable is built on each call. Fill and stroke share one color, so the inactive
        // bar is fully transparent.
        GradientDrawable indicatorBg = new GradientDrawable();
        indicatorBg.setColor(fill);
        indicatorBg.setCornerRadius(dp(3));
        indicatorBg.setStroke(dp(1), stroke);
        indicator.setBackground(indicatorBg);

        // Clears backgrounds, elevation, scale, translation and running animations, so the tab
        // always returns to a flat, unscaled look whatever earlier code left behind.
        setBackground(null);
        container.setBackground(null);
        container.setElevation(0f);

        setSelected(active);
        container.animate().cancel();
        icon.animate().cancel();
        container.setScaleX(1f);
        container.setScaleY(1f);
        icon.setTranslationY(0f);
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, dp(18) is 49.5 and rounds to 50, and dp(3)
        // is 8.25 and rounds to 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
