/*
 * Array adapter for spinners that restyles Android's stock dropdown row with the host's primary
 * text color and 14sp text.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;

/** 스피너 항목의 글자색, 크기, 여백을 앱 화면에 맞춥니다. */
public final class StyledSpinnerAdapter extends ArrayAdapter<String> {

    public final MainActivity host;

    /**
     * host supplies the colors and dp conversion; context only goes to ArrayAdapter.
     */
    public StyledSpinnerAdapter(MainActivity host, MainActivity context, String[] values) {
        super(context, android.R.layout.simple_spinner_dropdown_item, values);
        this.host = host;
    }

    @Override
    public final View getDropDownView(int pos, View reuse, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(pos, reuse, parent);
        v.setTextColor(host.primaryTextColor);
        v.setTextSize(14);
        // Rows in the open list get 12dp padding on all sides, while the closed spinner view below
        // gets horizontal padding only.
        v.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
        return v;
    }

    @Override
    public final View getView(int pos, View reuse, ViewGroup parent) {
        TextView v = (TextView) super.getView(pos, reuse, parent);
        v.setTextColor(host.primaryTextColor);
        v.setTextSize(14);
        v.setPadding(host.dp(12), 0, host.dp(12), 0);
        return v;
    }
}
