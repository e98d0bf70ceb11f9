package app.ui;

import android.app.AlertDialog;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.StockNameCatalog;

import java.util.function.Consumer;

/**
 * Turns a query into a ticker through StockNameCatalog.explicitTicker and resolves it with
 * TickerResolver mode 1. No button is passed, and the result goes to ScanResultConsumer kind 1 with
 * this dialog.
 */
public final class StockLookupConsumer implements Consumer {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public StockLookupConsumer(MainActivity activity, AlertDialog dialog) {
        super();
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void accept(Object value) {
        String query = (String) value;
        String tickerCode = StockNameCatalog.explicitTicker(query);
        MainActivity activity = this.activity;
        TickerResolver resolver = new TickerResolver(activity, tickerCode, 1);
        AlertDialog dialog = this.dialog;
        activity.runButtonAction(null, "관심종목 확인 중", resolver, new ScanResultConsumer(activity, dialog, 1), false);
    }
}
