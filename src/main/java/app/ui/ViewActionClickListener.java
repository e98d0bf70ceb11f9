/*
 * Serves four unrelated actions from one class, with target, view, payload and secondary cast to
 * different types in each mode. The four-argument constructor fixes mode 3 and places the section
 * in view, the callback in payload and the key in secondary. The five-argument constructor stores
 * every field as given. If the stored objects do not match the mode, the click fails with
 * ClassCastException.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;
import app.dispatch.CheckBoxClickListener;
import com.jalrorio.mobile.model.CredentialInputPolicy;

/**
 * Mode 0 pastes a credential from the clipboard, 1 searches all stocks, 2 enables a button once
 * all check boxes are ticked, 3 toggles a section's expanded state.
 */
public final class ViewActionClickListener implements View.OnClickListener {
    public final int mode;

    /**
     * Typed as KeyEvent.Callback, which both Activity and View implement, so it can hold the
     * MainActivity or, in mode 2, the Button to enable.
     */
    public final KeyEvent.Callback target;

    public final View view;

    public final Object payload;

    public final Object secondary;

    public ViewActionClickListener(MainActivity activity, LinearLayout section, String key, VisibilityConsumer callback) {
        this.mode = 3;
        this.target = activity;
        this.view = section;
        this.secondary = key;
        this.payload = callback;
    }

    public ViewActionClickListener(KeyEvent.Callback target, TextView view, Object payload, Object secondary, int mode) {
        this.mode = mode;
        this.target = target;
        this.view = view;
        this.payload = payload;
        this.secondary = secondary;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        // Mode 2 uses this as the enabled value, and mode 3 uses it as the new expanded state.
        boolean flag = true;
        Object payload = this.payload;
        Object secondary = this.secondary;
        View fieldView = this.view;
        KeyEvent.Callback target = this.target;
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                EditText input = (EditText) fieldView;
                CredentialInputPolicy.Kind kind = (CredentialInputPolicy.Kind) payload;
                String label = (String) secondary;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                ClipData clip;
                // getSystemService can return null, and that case shows the same empty-clipboard
                // toast as an empty clip.
                if (clipboard == null) {
                    clip = null;
                } else {
                    clip = clipboard.getPrimaryClip();
                }
                if (clip != null && clip.getItemCount() != 0) {
                    // Only the first clip item is read; coerceToText turns non-text items into
                    // text where it can, and a null result becomes an empty string before
                    // normalizing.
                    CharSequence text = clip.getItemAt(0).coerceToText(activity);
                    String normalized = CredentialInputPolicy.normalize(text == null ? "" : text.toString(), kind);
                    // An empty result from normalize means the clipboard value did not fit the
                    // credential kind, so the field is left unchanged.
                    if (normalized.isEmpty()) {
                        activity.showToast(label.concat(" 값을 확인하세요."));
                    } else {
                        input.setText(normalized);
                        // Moves the cursor to the end of the pasted value.
                        input.setSelection(input.length());
                        activity.showToast(label.concat(" 붙여넣기 완료"));
                    }
                } else {
                    activity.showToast("클립보드에 붙여넣을 값이 없습니다.");
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                EditText input = (EditText) fieldView;
                LinearLayout resultLayout = (LinearLayout) payload;
                StockLookupConsumer lookup = (StockLookupConsumer) secondary;
                // The query is trimmed, so input made only of whitespace counts as empty.
                String query = input.getText().toString().trim();
                if (query.isEmpty()) {
                    activity.showToast("종목명 또는 코드를 입력하세요.");
                } else {
                    // TickerResolver mode 0 runs on the trimmed query, and CheckBoxClickListener
                    // kind 6 receives the results together with the result layout and the lookup
                    // consumer.
                    activity.runButtonAction(MainActivity.findButtonFor(view), "전체 종목 검색 중",
                            new TickerResolver(activity, query, 0), new CheckBoxClickListener(6, activity, resultLayout, lookup), false);
                }
                return;
            }
            case 2: {
                Button confirmButton = (Button) target;
                CheckBox first = (CheckBox) fieldView;
                CheckBox second = (CheckBox) payload;
                CheckBox third = (CheckBox) secondary;
                // The button is enabled only when all three boxes are checked; clearing any one of
                // them disables it again on the next click.
                confirmButton.setEnabled(!first.isChecked() || !second.isChecked() || !third.isChecked() ? false : flag);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                LinearLayout section = (LinearLayout) fieldView;
                String key = (String) secondary;
                VisibilityConsumer callback = (VisibilityConsumer) payload;
                // A visible section is being collapsed.
                if (section.getVisibility() == View.VISIBLE) {
                    flag = false;
                }
                // The new state is stored under key before the callback applies it, so tapping an
                // open section stores false and passes false.
                activity.sectionExpanded.put(key, flag);
                callback.accept(flag);
                return;
            }
        }
    }
}
