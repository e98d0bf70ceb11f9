/*
 * Handles the result of opening the ad privacy-choice form. A non-null result counts as a failure
 * and is reported with a toast, unless the activity was destroyed. The completion callback runs
 * either way.
 */
package app.ui;

import app.callback.ResultListener;
import app.factory.UpdateChecker;
import app.tasks.CompletionRunnable;
import com.jalrorio.mobile.MainActivity;
import com.google.android.gms.internal.play_billing.ListingMaster;

public final class AdOptionCallback implements ResultListener {

    public final ListingMaster activityHolder;
    public final CompletionRunnable callback;

    public AdOptionCallback(ListingMaster activityHolder, CompletionRunnable callback) {
        this.activityHolder = activityHolder;
        this.callback = callback;
    }

    @Override
    public final void onResult(UpdateChecker result) {
        ListingMaster holder = this.activityHolder;
        CompletionRunnable callback = this.callback;
        if (result != null && !((MainActivity) holder.j).destroyed) {
            ((MainActivity) holder.j).showToast("광고 개인정보 선택을 열지 못했습니다. 잠시 후 다시 시도하세요.");
        }
        // Runs after a failure and after a destroyed activity too, so whatever waits on the form
        // always continues.
        callback.run();
    }
}
