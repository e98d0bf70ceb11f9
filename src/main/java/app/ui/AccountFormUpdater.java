/*
 * Refreshes an account-settings form whenever it runs, typically after the broker or mode spinner
 * changes. run() first maps the mode spinner position to a Mode. It then builds an AccountConfig:
 * a fixed KIS config for VIRTUAL, or one from the repository's AccountConfigStore for the selected
 * broker. The config's credential fields are copied into the text fields, and either the
 * real-account group or the virtual-account group of sections, buttons and fields is shown, chosen
 * by config.isVirtual(). Every view is captured at construction, so one instance can be posted or
 * re-run as often as needed.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalrorio.mobile.MainActivity;
import app.order.recovery.AccountConfigStore;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.VirtualAccount;

public final class AccountFormUpdater implements Runnable {
    public final LinearLayout virtualSectionB;
    public final EditText initialCashField;
    public final LinearLayout realSectionA;
    /**
     * Only its emptiness is read: an empty savedKey keeps storedSecretRow hidden even for a real
     * account.
     */
    public final String savedKey;
    public final Button virtualButton;
    public final LinearLayout virtualSectionA;
    public final EditText accountField;
    public final EditText appKeyField;
    public final Spinner modeSpinner;
    public final Button realOnlyButton;
    public final View storedSecretRow;
    public final LinearLayout realSectionB;
    public final Spinner brokerSpinner;
    public final EditText productField;
    public final EditText appSecretField;
    public final LinearLayout realSectionC;
    public final LinearLayout realSectionE;
    public final LinearLayout realSectionD;
    public final LinearLayout virtualSectionC;
    /**
     * Only element 0 is read, and it may be null; when present, its text and content description
     * follow the mode.
     */
    public final Button[] actionButtons;
    public final MainActivity activity;

    public AccountFormUpdater(MainActivity activity, Spinner brokerSpinner, Spinner modeSpinner, EditText appKeyField, EditText appSecretField, EditText accountField, EditText productField, LinearLayout realSectionA, LinearLayout virtualSectionA, LinearLayout realSectionB, LinearLayout realSectionC, LinearLayout realSectionD, LinearLayout realSectionE, LinearLayout virtualSectionB, LinearLayout virtualSectionC, View storedSecretRow, String savedKey, Button realOnlyButton, Button virtualButton, Button[] actionButtons, EditText initialCashField) {
        super();
        this.activity = activity;
        this.brokerSpinner = brokerSpinner;
        this.modeSpinner = modeSpinner;
        this.appKeyField = appKeyField;
        this.appSecretField = appSecretField;
        this.accountField = accountField;
        this.productField = productField;
        this.realSectionA = realSectionA;
        this.virtualSectionA = virtualSectionA;
        this.realSectionB = realSectionB;
        this.realSectionC = realSectionC;
        this.realSectionD = realSectionD;
        this.realSectionE = realSectionE;
        this.virtualSectionB = virtualSectionB;
        this.virtualSectionC = virtualSectionC;
        this.storedSecretRow = storedSecretRow;
        this.savedKey = savedKey;
        this.realOnlyButton = realOnlyButton;
        this.virtualButton = virtualButton;
        this.actionButtons = actionButtons;
        this.initialCashField = initialCashField;
    }

    @Override
    public final void run() {
        // Broker spinner positions index this array directly, so the spinner entries must follow
        // the enum's declaration order; a position outside the array throws
        // ArrayIndexOutOfBoundsException.
        AccountConfig.Broker[] broker = AccountConfig.Broker.values();
        Spinner spinner = brokerSpinner;
        AccountConfig.Mode mode;
        // Position 0 is VIRTUAL and 2 is REAL; 1 and every other position, including -1 when
        // nothing is selected, fall to PAPER.
        switch(modeSpinner.getSelectedItemPosition()){
            default:
                mode = AccountConfig.Mode.PAPER;
                break;
            case 2:
                mode = AccountConfig.Mode.REAL;
                break;
            case 0:
                mode = AccountConfig.Mode.VIRTUAL;
                break;
        }
        MainActivity activity = this.activity;
        AccountConfigStore configStore = activity.repository.configStore;
        // VIRTUAL ignores both the broker spinner and the store: it uses KIS with PAPER as the
        // second mode, an empty key, secret and account, and product code "01".
        AccountConfig config = mode == AccountConfig.Mode.VIRTUAL ? new AccountConfig(AccountConfig.Broker.KIS, mode, AccountConfig.Mode.PAPER, "", "", "", "01") : configStore.buildConfig(broker[spinner.getSelectedItemPosition()], mode);
        AccountConfig.Broker brokerType = AccountConfig.Broker.KIS;
        // Taken from the spinner rather than from config, so in virtual mode it reflects the
        // spinner while config itself is KIS.
        boolean isKis = broker[spinner.getSelectedItemPosition()] == brokerType;
        // All visibility and enabling below follows config.isVirtual(), not the local mode value.
        boolean isVirtualMode = config.isVirtual();

        String appKey = config.appKey;
        appKeyField.setText(appKey);
        String appSecret = config.appSecret;
        appSecretField.setText(appSecret);
        String accountNumber = config.accountNumber;
        accountField.setText(accountNumber);
        String productCode = config.productCode;
        productField.setText(productCode);
        // KIS gets a hint for the first eight account digits and TOSS an accountSeq hint; any
        // other broker gets its label followed by the words for account number.
        String accountHint;
        if (broker[spinner.getSelectedItemPosition()] == brokerType) {
            accountHint = "계좌번호 앞 8자리";
        } else if (broker[spinner.getSelectedItemPosition()] == AccountConfig.Broker.TOSS) {
            accountHint = "토스 accountSeq";
        } else {
            accountHint = broker[spinner.getSelectedItemPosition()].label + " 계좌번호";
        }
        accountField.setHint(accountHint);
        // The five real sections and the real-only button are shown exactly when the three virtual
        // sections are hidden, so the two groups never appear together.
        int realVisible = isVirtualMode ? View.GONE : View.VISIBLE;
        realSectionA.setVisibility(realVisible);
        int virtualVisible = isVirtualMode ? View.VISIBLE : View.GONE;
        virtualSectionA.setVisibility(virtualVisible);
        int realSectionBVisible = isVirtualMode ? View.GONE : View.VISIBLE;
        realSectionB.setVisibility(realSectionBVisible);
        int realSectionCVisible = isVirtualMode ? View.GONE : View.VISIBLE;
        realSectionC.setVisibility(realSectionCVisible);
        int realSectionDVisible = isVirtualMode ? View.GONE : View.VISIBLE;
        realSectionD.setVisibility(realSectionDVisible);
        int realSectionEVisible = isVirtualMode ? View.GONE : View.VISIBLE;
        realSectionE.setVisibility(realSectionEVisible);
        int virtualSectionBVisible = isVirtualMode ? View.VISIBLE : View.GONE;
        virtualSectionB.setVisibility(virtualSectionBVisible);
        int virtualSectionCVisible = isVirtualMode ? View.VISIBLE : View.GONE;
        virtualSectionC.setVisibility(virtualSectionCVisible);
        // The stored-secret row needs both a real account and a non-empty savedKey.
        int storedSecretVisible = isVirtualMode || savedKey.isEmpty() ? View.GONE : View.VISIBLE;
        storedSecretRow.setVisibility(storedSecretVisible);
        int realOnlyVisible = isVirtualMode ? View.GONE : View.VISIBLE;
        realOnlyButton.setVisibility(realOnlyVisible);
        // Shown only in virtual mode, and only when repository.unfinishedKeys(config) returns a
        // non-empty string.
        int virtualActionVisible = isVirtualMode && !activity.repository.unfinishedKeys(config).isEmpty() ? View.VISIBLE : View.GONE;
        virtualButton.setVisibility(virtualActionVisible);
        if (actionButtons[0] != null) {
            String primaryActionText = isVirtualMode ? "가상투자 시작" : "저장 후 연결 테스트";
            actionButtons[0].setText(primaryActionText);
            actionButtons[0].setContentDescription(primaryActionText);
        }
        // In virtual mode the broker cannot be changed, and the spinner is dimmed to 0.45 opacity.
        brokerSpinner.setEnabled(!isVirtualMode);
        brokerSpinner.setAlpha(isVirtualMode ? 0.45F : 1.0F);
        accountField.setEnabled(!isVirtualMode);
        // The product code is editable only for a real-mode KIS selection; for example, TOSS in
        // real mode disables it.
        boolean productEnabled = !isVirtualMode && isKis;
        productField.setEnabled(productEnabled);
        accountField.setAlpha(isVirtualMode ? 0.4F : 1.0F);
        // Product field opacity follows its enabled state.
        float productAlpha = productEnabled ? 1.0F : 0.4F;
        productField.setAlpha(productAlpha);
        if (isVirtualMode) {
            // Reads the config saved in the store, not the one just built, and parses the text
            // returned for it as a VirtualAccount.
            String savedVirtualConfig = activity.repository.unfinishedKeys(activity.repository.configStore.loadConfig());
            VirtualAccount virtualAccount = VirtualAccount.fromJson(savedVirtualConfig, 0L);
            // A zero or negative stored amount is replaced by 100000000 before it is shown.
            long initialCash = virtualAccount.initialCash <= 0L ? 100000000L : virtualAccount.initialCash;
            String cashText = String.valueOf(initialCash);
            initialCashField.setText(cashText);
        }
    }
}
