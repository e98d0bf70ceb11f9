/*
 * Pairs two TextView arrays as one immutable value, holding the arrays as given.
 */
package app.ui;

import android.widget.TextView;

public final class TextViewPair {
    public final TextView[] first;

    public final TextView[] second;

    public TextViewPair(TextView[] first, TextView[] second) {
        this.first = first;
        this.second = second;
    }
}
