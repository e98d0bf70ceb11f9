/*
 * On confirm, resets the virtual account from the values entered in a dialog. It refuses while
 * auto trading is running. Otherwise it builds an account config from the broker and mode spinners
 * and the key, secret and account fields, parses the cash amount, and saves the config. It then
 * resets the virtual cash, reschedules all alarms and returns to the first tab. Any exception
 * along the way is caught and shown as a toast.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

import app.alarm.AlarmScheduler;

public final class VirtualAccountConfirmListener implements DialogInterface.OnClickListener {
            private final MainActivity activity;
            private Spinner brokerSpinner;
            private Spinner modeSpinner;
            private EditText appKeyField;
            private EditText appSecretField;
            private EditText accountNumberField;
            private EditText accountSuffixField;
            private EditText cashField;

            public VirtualAccountConfirmListener(MainActivity activity, Spinner broker, Spinner mode, EditText appKey, EditText appSecret, EditText accountNo, EditText accountSuffix, EditText cashBalance) {
                this.activity = activity;
                brokerSpinner = broker;
                modeSpinner = mode;
                appKeyField = appKey;
                appSecretField = appSecret;
                accountNumberField = accountNo;
                accountSuffixField = accountSuffix;
                cashField = cashBalance;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Checked first so that nothing is saved or reset while auto trading is
                    // active; the dialog input is simply dropped.
                    if (activity.repository.isAutoTradeRunning()) {
                        activity.showToast("자동매매를 중지한 뒤 가상계좌를 초기화하세요.");
                        return;
                    }
                    int mode;
                    // The broker spinner position indexes Broker.values() directly, so spinner
                    // entries must follow the enum's declaration order. Mode positions map 0 to
                    // VIRTUAL, 2 to REAL, and every other position, including 1, to PAPER.
                    AccountConfig account = new AccountConfig(AccountConfig.Broker.values()[brokerSpinner.getSelectedItemPosition()],
                            (mode = modeSpinner.getSelectedItemPosition()) == 0 ? AccountConfig.Mode.VIRTUAL : (mode == 2 ? AccountConfig.Mode.REAL : AccountConfig.Mode.PAPER), appKeyField.getText().toString(), appSecretField.getText().toString(), accountNumberField.getText().toString(), accountSuffixField.getText().toString());
                    // The amount is parsed before anything is saved, so if parsing throws, the
                    // stored config and cash are left unchanged.
                    long amount = MainActivity.parseAmount(cashField.getText().toString());

                    // The config is saved before the cash reset, so if a later step throws, the
                    // new config stays saved while the error toast is shown.
                    activity.repository.saveAccountConfig(account);
                    activity.repository.resetVirtualCash(amount);
                    // Runs only after both saves have succeeded.
                    AlarmScheduler.rescheduleAll(activity);
                    activity.showToast("가상계좌를 " + activity.formatMoney(amount) + "으로 초기화했습니다.");
                    activity.selectTab(0);
                } catch (Exception e) {
                    activity.showToast(MainActivity.describeError(e));
                }
            }
        }
