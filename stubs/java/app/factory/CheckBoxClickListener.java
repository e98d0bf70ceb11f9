// Stands in for a Mobile Ads SDK flag-registry component (not app.dispatch.CheckBoxClickListener).
package app.factory;

import android.content.Context;

import java.util.ArrayList;

import adutil.ClientInfo;

public final class CheckBoxClickListener {
    public CheckBoxClickListener(Context context, ArrayList flags, ClientInfo info) {
    }
}
