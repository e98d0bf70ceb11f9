/*
 * Consumer that takes a Boolean expanded state and syncs an accordion section to it: content
 * visibility, toggle icon, header selection and the header's accessibility text. The value must be
 * a Boolean. The content factory is optional, and when present it must supply a View.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import app.chart.IconView;

import java.util.function.Consumer;
import java.util.function.Supplier;

// combined visibility state updater for an accordion
public final class VisibilityConsumer implements Consumer {

    /**
     * May be null; then contentView is only shown or hidden with whatever children it already has.
     */
    public final Supplier contentFactory;

    public final LinearLayout contentView;

    public final IconView toggle;

    public final LinearLayout header;

    public final String title;

    public VisibilityConsumer(Supplier contentFactory,
                       LinearLayout contentView,
                       IconView toggle,
                       LinearLayout header,
                       String title) {
        this.contentFactory = contentFactory;
        this.contentView = contentView;
        this.toggle = toggle;
        this.header = header;
        this.title = title;
    }

    @Override
    public final void accept(Object value) {
        boolean expanded;

        expanded = (Boolean) value;
        // content is created lazily on first expansion
        if (expanded && contentFactory != null && contentView.getChildCount() == 0)
            contentView.addView((View) contentFactory.get());
        // Collapsing only hides the built content with GONE, so a later expand reuses it without
        // calling the factory again.
        contentView.setVisibility(((Boolean) value) ? View.VISIBLE : View.GONE);
        toggle.setActive(((Boolean) value));
        header.setSelected(((Boolean) value));
        // The suffix names the next action: an expanded section offers to collapse, a collapsed
        // one offers to expand.
        header.setContentDescription(title + (((Boolean) value)
            ? " · 상세 접기" : " · 상세 펼치기"));
    }
}
