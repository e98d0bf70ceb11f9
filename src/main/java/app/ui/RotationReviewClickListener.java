/*
 * When the dialog button is clicked, saves the rotation review switch for the current account, but
 * only if the listener was built with reviewEnabled set.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.order.recovery.TradingService;
import com.jalrorio.mobile.MainActivity;

public final class RotationReviewClickListener implements DialogInterface.OnClickListener {
public final MainActivity activity; public final boolean reviewEnabled; public final Switch reviewSwitch;

public RotationReviewClickListener(MainActivity activity, boolean reviewEnabled, Switch reviewSwitch) { this.activity = activity; this.reviewEnabled = reviewEnabled; this.reviewSwitch = reviewSwitch; }

/**
 * Only the enabled case writes anything. Turning the review on when the active account has
 * meanwhile become real shows a message instead, so no value is saved.
 */
@Override public final void onClick(DialogInterface dialogInterface, int i) {
 MainActivity activity = this.activity; boolean reviewEnabled = this.reviewEnabled; CompoundButton compoundButton = this.reviewSwitch;
     if (reviewEnabled) {
         TradingService tradingService = activity.repository;
         boolean tradable = compoundButton.isChecked();
         synchronized (tradingService) {
             // The config is reloaded inside the lock at click time, so an account that became
             // real after the dialog opened is still caught. Switching the review off is always
             // saved.
             if (tradable && tradingService.configStore.loadConfig().isReal()) {
                 activity.showToast("교체 개선은 모의·가상 검증 후 실전 승인 필요");
                 return;
             }
             // The key ends with the account key, so each account keeps its own value, stored as
             // the text true or false.
             tradingService.database.putState("rotation_review_" + tradingService.accountKey(), String.valueOf(tradable));
         }
     }
}
}
