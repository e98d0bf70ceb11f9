/*
 * Takes a chosen search entry and pulls a stock code out of it. It fills the code field, the
 * shared holder and the selection label, then runs onDone. suppressWatch is the flag shared with
 * the field's text watcher.
 */
package app.ui;

import android.widget.EditText;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StockCodePicker implements Consumer {
    public final MainActivity activity;
    public final boolean[] suppressWatch;
    public final String[] codeHolder;
    public final EditText codeInput;
    public final TextView selectedLabel;
    public final PriceQueryRunnable onDone;

    public StockCodePicker(MainActivity activity, boolean[] suppressWatch, String[] codeHolder, EditText codeInput, TextView selectedLabel, PriceQueryRunnable onDone) {
        this.activity = activity;
        this.suppressWatch = suppressWatch;
        this.codeHolder = codeHolder;
        this.codeInput = codeInput;
        this.selectedLabel = selectedLabel;
        this.onDone = onDone;
    }

    public final void accept(Object item) {
        String raw = (String)item;
        String code = "";
        if (raw != null) {
            // a six-character code starting with a digit, or seven digits, not part of a longer token
            Matcher matcher = Pattern.compile("(?<![0-9A-Za-z])((?:[0-9][0-9A-Z]{5}|[0-9]{7}))(?![0-9A-Za-z])").matcher(raw);
            if (matcher.find()) {
                code = matcher.group(1);
            }
        }
        // Null input or no match only shows a message, leaving holder and field unchanged.
        if (code.isEmpty()) {
            this.activity.showMessage("종목코드를 확인하세요.");
            return;
        }

        // The name is the text before the last " · " separator, or the whole entry when there is
        // none.
        int split = raw.lastIndexOf(" · ");
        String name = split < 0 ? raw : raw.substring(0, split);
        // Raised around setText so the watcher ignores this change; the holder is set to the
        // matched code directly.
        this.suppressWatch[0] = true;
        this.codeHolder[0] = code;
        this.codeInput.setText(code);
        this.codeInput.setSelection(this.codeInput.length());
        this.suppressWatch[0] = false;
        Locale locale = Locale.KOREA;
        String label = "선택 종목 · " + name + "  " + code;
        this.selectedLabel.setText(label);
        this.selectedLabel.setTextColor(this.activity.warningColor);
        this.onDone.run();
    }
}
