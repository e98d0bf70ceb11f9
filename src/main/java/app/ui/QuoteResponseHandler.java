/*
 * Applies the result of a stock quote lookup to the order form. It normalizes the code field to
 * the resolved ticker and stores it in the shared one-element array. It then shows the name,
 * price, buyable quantity and held quantity, shows the orderable cash, and pre-fills quantity and
 * price. The arrays `codes` and `flags` are single-slot holders shared with the code that created
 * this handler, so writes here are visible there.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.Position;

import java.text.NumberFormat;

import org.json.JSONObject;

public final class QuoteResponseHandler implements ValueCallback {
    public final MainActivity activity;
    public final EditText codeInput;
    /**
     * Slot 0 receives the resolved ticker after each quote.
     */
    public final String[] codes;
    /**
     * Slot 0 is true only while this handler rewrites the code field below.
     */
    public final boolean[] flags;
    public final TextView priceView;
    public final TextView summaryView;
    public final TextView balanceView;
    public final AccountConfig account;
    public final Spinner sideSpinner;
    public final EditText quantityInput;
    public final EditText priceInput;

    public QuoteResponseHandler(
            MainActivity activity,
            EditText codeInput,
            String[] codes,
            boolean[] flags,
            TextView priceView,
            TextView summaryView,
            TextView balanceView,
            AccountConfig account,
            Spinner sideSpinner,
            EditText quantityInput,
            EditText priceInput
    ) {
        this.activity = activity;
        this.codeInput = codeInput;
        this.codes = codes;
        this.flags = flags;
        this.priceView = priceView;
        this.summaryView = summaryView;
        this.balanceView = balanceView;
        this.account = account;
        this.sideSpinner = sideSpinner;
        this.quantityInput = quantityInput;
        this.priceInput = priceInput;
    }

    @Override
    public final void accept(Object obj) {
        JSONObject json = (JSONObject) obj;
        NumberFormat numberFormat = this.activity.numberFormat;
        // Missing fields fall back: the price becomes "0", and the name and ticker become whatever
        // the user typed in the code field.
        String price = json.optString("stck_prpr", "0");
        String name = json.optString("hts_kor_isnm", this.codeInput.getText().toString());
        String code = json.optString("avs_resolved_ticker", this.codeInput.getText().toString());
        this.codes[0] = code;
        // The flag is raised around setText and setSelection, so anything sharing the array can
        // tell this programmatic edit apart from user typing.
        this.flags[0] = true;
        this.codeInput.setText(code);
        this.codeInput.setSelection(this.codeInput.length());
        this.flags[0] = false;
        this.priceView.setText("선택 종목 · " + name + "  " + code);
        this.priceView.setTextColor(this.activity.warningColor);
        // Both values default to 0 when absent, so the form then offers to buy 0 shares.
        long orderable = json.optLong("avs_cash_buyable_quantity", 0L);
        long cash = json.optLong("avs_cash_buyable_amount", 0L);
        Position position = this.activity.repository.findPosition(code);
        // The sellable quantity comes from the local repository position, not from the quote
        // response, and is 0 when no position exists for the code.
        long held = position == null ? 0L : position.quantity;
        this.summaryView.setText(name + " · " + numberFormat.format(MainActivity.parseAmount(price)) + "원\n매수가능 " + numberFormat.format(orderable) + "주" + " · 매도가능 " + numberFormat.format(held) + "주");
        // The suffix is chosen in a fixed order: a virtual account always gets the virtual-ledger
        // note, otherwise the broker-confirmed note appears only when the response says the cash
        // is verified.
        this.balanceView.setText("현금 주문가능 · " + this.activity.formatWon(cash) + (this.account.isVirtual() ? " · 가상 원장 기준" : json.optBoolean("avs_cash_verified", false) ? " · 증권사 확인" : ""));
        this.balanceView.setVisibility(View.VISIBLE);
        // Spinner position 0 is the buy side and fills in the buyable quantity; any other position
        // fills in the held quantity.
        if (this.sideSpinner.getSelectedItemPosition() == 0) {
            this.quantityInput.setText(String.valueOf(orderable));
        } else {
            this.quantityInput.setText(String.valueOf(held));
        }
        // An existing price entry is kept; the quote price fills the field only when it is empty.
        if (this.priceInput.getText().toString().isEmpty()) {
            this.priceInput.setText(price);
        }
    }
}
