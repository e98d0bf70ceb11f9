/*
 * Runs one of two account actions chosen by kind. Kind 0 asks the activity to confirm auto-trading
 * for the account. Any other kind starts a background check of fills and order receipts under a
 * progress indicator, using two LoginCallback instances.
 */
package app.ui;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

public final class AccountRunnable implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final AccountConfig account;

    public AccountRunnable(MainActivity activity, AccountConfig account, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        this.activity.confirmAutoTrade(this.account);
        return;
    }
            default: {
        MainActivity activity = this.activity;
        AccountConfig account = this.account;
        // Stops early when the activity is destroyed or the account cannot connect under the
        // freshly loaded config, so no progress task starts.
        if (activity.destroyed || !MainActivity.canConnect(account, activity.repository.configStore.loadConfig())) return;
        // LoginCallback kind 2 is the work and kind 3 is the completion handler.
        LoginCallback task = new LoginCallback(activity, account, 2);
        LoginCallback onDone = new LoginCallback(activity, account, 3);
        activity.runWithProgress(null, "체결·접수 확인 중", task, onDone, false);
        return;
    }
        }
    }
}
