// Stands in for Play Billing's purchases query: the client's result and the purchases it holds.
package app.factory;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.tasks.ExpiryCleanupTask;
import billing.override.b_2;

public class w_2 implements Callable {
    public final b_2 client;
    public final ExpiryCleanupTask callback;

    public w_2(b_2 client, ExpiryCleanupTask callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public Object call() {
        callback.onPurchasesResponse(client.j(), new ArrayList(client.purchases));
        return null;
    }
}
