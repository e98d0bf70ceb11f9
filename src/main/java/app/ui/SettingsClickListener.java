/*
 * Handles the buttons next to two settings spinners. Mode 0 turns the chosen theme option into a
 * stored color mode, shows a toast and recreates the activity so the new theme takes effect. Any
 * other mode opens the setup guide for the broker selected in the spinner.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import app.theme.ColorModeOptions;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

public final class SettingsClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Spinner spinner;

    public SettingsClickListener(MainActivity activity, Spinner spinner, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                // 스피너 위치를 색상 모드 값으로 바꿔 저장한 뒤 화면을 다시 만든다.
                MainActivity mainActivity = this.activity;
                // Only the first three entries of ColorModeOptions.VALUES are copied, so a spinner
                // position above 2 would index past the array.
                int[] options = new int[3];
                System.arraycopy(ColorModeOptions.VALUES, 0, options, 0, 3);
                int selected = options[this.spinner.getSelectedItemPosition()];
                // The mode is stored under "color_mode" in the "avs_platform_ui" preferences.
                SharedPreferences.Editor edit = mainActivity.getSharedPreferences("avs_platform_ui", 0).edit();
                String label = "SYSTEM";
                String colorMode = "LIGHT";
                // Option value 1 is stored as DARK, 2 as LIGHT and 3 as SYSTEM.
                if (selected != 0) {
                    if (selected != 1) {
                        if (selected != 2) {
                            if (selected != 3) {
                                throw null;
                            }
                            colorMode = "SYSTEM";
                        }
                    } else {
                        colorMode = "DARK";
                    }
                }
                edit.putString("color_mode", colorMode).apply();
                // Toast labels follow the same values: 1 shows "다크", 2 shows "라이트", and 3 keeps
                // the default "SYSTEM".
                if (selected != 1) {
                    if (selected != 2) {
                        if (selected != 3) {
                            throw null;
                        }
                    } else {
                        label = "라이트";
                    }
                } else {
                    label = "다크";
                }
                mainActivity.showToast(label.concat(" 테마를 적용합니다."));
                // recreate() rebuilds the activity, so the stored mode is applied on the fresh
                // instance.
                mainActivity.recreate();
                break;
            default:
                // The spinner position indexes Broker.values() directly, so the spinner's entries
                // must follow the enum's declaration order.
                this.activity.showBrokerGuide(AccountConfig.Broker.values()[this.spinner.getSelectedItemPosition()]);
                break;
        }
    }
}
