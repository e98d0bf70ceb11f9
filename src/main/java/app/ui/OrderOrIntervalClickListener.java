/*
 * Handles clicks in one of two roles chosen by constructor. The form starting with the activity
 * reads order fields, builds an OrderRequest, validates it and hands it to the activity's
 * submitOrder. The form starting with a TextView opens a single-choice chart-interval dialog whose
 * picks go to an OptionPickerListener. Both roles reuse the same fields, named for the order form.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.chart.ChartView;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.ScanResult;

public final class OrderOrIntervalClickListener implements View.OnClickListener {
    // 0: submit an order from the form, 1: pick a chart interval
    public final int mode;
    public final MainActivity activity;
    public final String[] symbolHolder;
    public final Object symbolInput;
    public final Object priceInput;
    public final Object quantityInput;
    public final Object sideSpinner;
    public final ViewGroup orderTypeSpinner;
    public final View exchangeSpinner;
    public final Object accountConfig;

    /**
     * In this mode symbolHolder keeps the labels, symbolInput the index holder, priceInput the
     * buttons, quantityInput the scan result, sideSpinner the intervals, orderTypeSpinner the
     * chart, exchangeSpinner the label and accountConfig the timestamps.
     */
    public OrderOrIntervalClickListener(TextView intervalLabel, MainActivity activity, ScanResult scanResult, ChartView chartView, int[] currentIndex, long[] timestamps, Button[] intervalButtons, ChartInterval[] intervals, String[] labels) {
        this.mode = 1;
        this.activity = activity;
        this.symbolHolder = labels;
        this.symbolInput = currentIndex;
        this.priceInput = intervalButtons;
        this.quantityInput = scanResult;
        this.sideSpinner = intervals;
        this.orderTypeSpinner = chartView;
        this.exchangeSpinner = intervalLabel;
        this.accountConfig = timestamps;
    }

    public final void onClick(View view) {
        int mode = this.mode;
        Object config = this.accountConfig;
        View exchangeView = this.exchangeSpinner;
        ViewGroup orderTypeView = this.orderTypeSpinner;
        Object sideObject = this.sideSpinner;
        Object quantityObject = this.quantityInput;
        Object priceObject = this.priceInput;
        Object symbolObject = this.symbolInput;
        switch (mode) {
            case 0: {
                EditText symbolField = (EditText)symbolObject;
                AdapterView sideSpinner = (Spinner)sideObject;
                EditText priceField = (EditText)priceObject;
                EditText quantityField = (EditText)quantityObject;
                AdapterView orderTypeIndex = (Spinner)orderTypeView;
                AdapterView exchangeIndex = (Spinner)exchangeView;
                AccountConfig accountConfig = (AccountConfig)config;
                String[] symbolHolder = this.symbolHolder;
                String symbol;
                // A preset symbol in symbolHolder[0] wins; the typed text is used only when the
                // holder is empty.
                if (symbolHolder[0].isEmpty()) {
                    symbol = symbolField.getText().toString();
                } else {
                    symbol = symbolHolder[0];
                }

                // Spinner position 0 means buy, and every other position means sell.
                OrderRequest.Side side = sideSpinner.getSelectedItemPosition() == 0 ? OrderRequest.Side.BUY : OrderRequest.Side.SELL;
                // Price and quantity go through MainActivity.parseLong; how non-numeric text turns
                // out is left to that helper and the validation below.
                long price = MainActivity.parseLong(priceField.getText().toString());
                long quantity = MainActivity.parseLong(quantityField.getText().toString());
                // True only for type position 1; any other position gives false.
                boolean orderType = orderTypeIndex.getSelectedItemPosition() == 1;
                OrderRequest.Exchange exchange;
                // Exchange position 1 maps to KRX, 2 to NXT, and anything else, such as 0, to
                // AUTO.
                if (exchangeIndex.getSelectedItemPosition() == 1) {
                    exchange = OrderRequest.Exchange.KRX;
                } else {
                    exchange = exchangeIndex.getSelectedItemPosition() == 2 ? OrderRequest.Exchange.NXT : OrderRequest.Exchange.AUTO;
                }

                OrderRequest orderRequest = new OrderRequest(side, symbol, price, quantity, orderType, exchange);
                String error = orderRequest.validationError();
                // An empty string means the request passed; any other text is shown and nothing is
                // submitted.
                if (!error.isEmpty()) {
                    this.activity.showMessage(error);
                    return;
                }

                // Passes the clicked view through sourceOf and gives no completion callback.
                this.activity.submitOrder(accountConfig, orderRequest, MainActivity.sourceOf(view), (Runnable)null);
                return;
            }
            default: {
                int[] currentIndex = (int[])symbolObject;
                Button[] intervalButtons = (Button[])priceObject;
                ScanResult scanResult = (ScanResult)quantityObject;
                ChartInterval[] intervals = (ChartInterval[])sideObject;
                ChartView chartView = (ChartView)orderTypeView;
                TextView intervalLabel = (TextView)exchangeView;
                long[] timestamps = (long[])config;
                MainActivity activity = this.activity;
                AlertDialog.Builder builder = activity.dialogBuilder().setTitle("분봉 선택");
                // Opens with the entry at currentIndex[0] checked; the picker listener receives
                // the same holder and arrays.
                int checked = currentIndex[0];
                String[] labels = this.symbolHolder;
                // The cancel button has no listener, so it only closes the dialog.
                builder.setSingleChoiceItems(labels, checked, new OptionPickerListener(intervalLabel, activity, scanResult, chartView, currentIndex, timestamps, intervalButtons, intervals, labels)).setNegativeButton("취소", (AlertDialog.OnClickListener)null).show();
                return;
            }
        }
    }

    /**
     * Takes symbolHolder, a one-element array that may carry a preset symbol; accountConfig is
     * passed unchanged to submitOrder.
     */
    public OrderOrIntervalClickListener(MainActivity activity, String[] symbolHolder, EditText symbolInput, Spinner sideSpinner, EditText priceInput, EditText quantityInput, Spinner orderTypeSpinner, Spinner exchangeSpinner, AccountConfig accountConfig) {
        this.mode = 0;
        this.activity = activity;
        this.symbolHolder = symbolHolder;
        this.symbolInput = symbolInput;
        this.sideSpinner = sideSpinner;
        this.priceInput = priceInput;
        this.quantityInput = quantityInput;
        this.orderTypeSpinner = orderTypeSpinner;
        this.exchangeSpinner = exchangeSpinner;
        this.accountConfig = accountConfig;
    }
}
