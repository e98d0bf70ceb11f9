/*
 * Validates a manual order from an order dialog and sends it. onClick refuses to proceed if the
 * stored account or the operation mode has changed since the dialog was built. Otherwise it parses
 * quantity and price, checks them, picks the exchange, builds an OrderRequest and asks it for a
 * validation error. Only a request with no error closes the dialog and goes to
 * MainActivity.submitOrder, with MainActivityTask 7 as the follow-up. Each failure shows a toast
 * and leaves the dialog open for correction.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OperationControlPolicy;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.Position;

public final class OrderSubmitListener implements View.OnClickListener {
    public final EditText quantityInput;
    public final Spinner sideSpinner;
    public final EditText priceInput;
    /**
     * When true, the quantity is capped by positions[0].quantity, the amount currently held.
     */
    public final boolean sellOnly;
    public final Position[] positions;
    public final Spinner exchangeSpinner;
    public final OrderRequest.Side side;
    public final Position position;
    /**
     * Only element 0 is read; while it is false, clicks are ignored, so anyone holding the array
     * can switch the button off.
     */
    public final boolean[] enabledFlags;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final AccountConfig config;
    public final Button button;

    public OrderSubmitListener(AlertDialog dialog, Button button, EditText quantityInput, EditText priceInput, Spinner sideSpinner, Spinner exchangeSpinner, MainActivity activity, AccountConfig config, OrderRequest.Side side, Position position, boolean sellOnly, Position[] positions, boolean[] enabledFlags) {
        super();
        this.dialog = dialog;
        this.button = button;
        this.quantityInput = quantityInput;
        this.priceInput = priceInput;
        this.sideSpinner = sideSpinner;
        this.sellOnly = sellOnly;
        this.positions = positions;
        this.exchangeSpinner = exchangeSpinner;
        this.activity = activity;
        this.enabledFlags = enabledFlags;
        this.config = config;
        this.side = side;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        if (!enabledFlags[0]) {
            return;
        }
        MainActivity activity = this.activity;
        AccountConfig currentConfig = activity.repository.configStore.loadConfig();
        // config is the account captured when the dialog was built; a different stored account, or
        // a mode where manual trading is off, falls through to the final toast.
        if (MainActivity.isSameAccount(config, currentConfig) && OperationControlPolicy.isManualTradeEnabled(activity.repository.currentOperationMode())) {
            long quantity = MainActivity.parseAmount(quantityInput.getText().toString());
            // Position 1 means a market order, which is sent with price 0 and skips parsing the
            // price field.
            boolean isMarket = sideSpinner.getSelectedItemPosition() == 1;
            long priceValue = isMarket ? 0L : MainActivity.parseAmount(priceInput.getText().toString());
            // For example, with sellOnly and 10 shares held, an entry of 12 is refused; a quantity
            // of 0 or below is refused in every case.
            if (quantity <= 0L || sellOnly && quantity > positions[0].quantity) {
                activity.showToast(sellOnly ? "매도수량은 보유수량 안에서 입력하세요." : "주문수량을 확인하세요.");
                return;
            }
            OrderRequest.Exchange exchange;
            // Position 1 maps to KRX and 2 to NXT; 0 and every other position map to AUTO.
            if (exchangeSpinner.getSelectedItemPosition() == 1) {
                exchange = OrderRequest.Exchange.KRX;
            } else if (exchangeSpinner.getSelectedItemPosition() == 2) {
                exchange = OrderRequest.Exchange.NXT;
            } else {
                exchange = OrderRequest.Exchange.AUTO;
            }
            String ticker = position.ticker;
            OrderRequest orderRequest = new OrderRequest(side, ticker, quantity, priceValue, isMarket, exchange);
            // An empty string from validationError means the request passed.
            String error = orderRequest.validationError();
            if (!error.isEmpty()) {
                activity.showToast(error);
                return;
            }

            dialog.dismiss();
            // The order goes out with a freshly loaded config, which the check above found to
            // match the dialog's account.
            AccountConfig loadedConfig = activity.repository.configStore.loadConfig();
            MainActivityTask refreshTask = new MainActivityTask(activity, 7);
            activity.submitOrder(loadedConfig, orderRequest, button, refreshTask);
            return;
        }
        activity.showToast("계좌 또는 운용모드가 변경되었습니다. 주문창을 다시 열어 주세요.");
    }
}
