/*
 * Handles a broker being picked by loading that broker's saved account config. It moves the held
 * spinner to the virtual, neither or real entry that config implies, then runs the form-update
 * callback.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

public final class BrokerSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final Spinner brokerSpinner;
    public final AccountFormUpdater onBrokerChanged;

    public BrokerSpinnerListener(MainActivity activity, Spinner brokerSpinner, AccountFormUpdater onBrokerChanged) {
        this.activity = activity;
        this.brokerSpinner = brokerSpinner;
        this.onBrokerChanged = onBrokerChanged;
    }

    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The position indexes Broker.values() directly, so the picker's entries must follow the
        // enum's declaration order.
        AccountConfig.Broker broker = AccountConfig.Broker.values()[position];
        AccountConfig config = this.activity.repository.configStore.loadConfigFor(broker);
        // 0: virtual, 1: neither, 2: real
        int selection = config.isVirtual() ? 0 : config.isReal() ? 2 : 1;
        this.brokerSpinner.setSelection(selection);
        // Runs only after the spinner has been moved to the loaded config's entry.
        this.onBrokerChanged.run();
    }

    public final void onNothingSelected(AdapterView parent) {
    }
}
