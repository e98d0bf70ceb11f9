/*
 * Handles the positive button of the broker data disclosure dialog. It stores acceptance under a
 * versioned state key and then calls connectBroker with the account, order time and view captured
 * at construction. Because the flag is written first, the connection attempt already sees the
 * acknowledgement.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

public final class BrokerDisclosureAckListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final AccountConfig account;
    public final long orderTime;
    public final View view;
    public BrokerDisclosureAckListener(MainActivity main, AccountConfig accountConfig, long j, View view) {
        this.activity = main;
        this.account = accountConfig;
        this.orderTime = j;
        this.view = view;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        // Any check of this acceptance must read the same key and value, including its "_v1"
        // suffix.
        mainActivity.repository.putState("broker_data_disclosure_ack_v1", "accepted");
        mainActivity.connectBroker(this.account, this.orderTime, this.view);
    }
}
