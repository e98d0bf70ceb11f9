package app.runnables;

import app.billing.BillingManager;
import billing.override.g_2;

/** Kind 12 runs a billing action unless the manager is closed; kind 13 ends an acknowledgement that timed out. */
public final class HandlerTask implements Runnable {
    public final int kind;
    public final BillingManager billing;
    public final Object payload;

    public HandlerTask(int kind, BillingManager billing, Object payload) {
        this.kind = kind;
        this.billing = billing;
        this.payload = payload;
    }

    @Override
    public void run() {
        if (kind == 12) {
            if (!billing.closed) ((Runnable) payload).run();
            return;
        }
        billing.pendingTokens.remove(((g_2) payload).b());
    }
}
