/*
 * Serves three buttons through one click listener chosen by mode: applying account settings,
 * confirming a virtual balance reset, and looking up a stock for the manual order panel. The two
 * constructors store different widget types in the same Object fields and each branch casts them
 * back, so mode and constructor must match. The stock constructor fixes mode 2, which reaches the
 * default branch.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

import java.util.List;
import java.util.Locale;

/** mode 0은 계좌 설정 적용, 1은 가상 잔고 초기화 확인, 그 외는 종목 확인을 처리합니다. */
public final class TradeActionClickListener implements View.OnClickListener {

    public final int mode;

    public final MainActivity activity;
public final EditText codeInput;
/**
 * Field names follow the stock lookup use; under the account constructor they hold the
 * account-mode spinner, the broker spinner and text inputs instead.
 */
public final Object lookupAction;
public final Object searchButtons;
public final Object refreshAction;
public final TextView selectedLabel;
public final Object codeHolder;
public final Object suppressWatcher;

public TradeActionClickListener(MainActivity activity, EditText codeInput, boolean[] suppressCodeWatcher, String[] selectedStockCode, TextView selectedCode, PriceQueryRunnable refreshQuote, Button[] priceButtonHolder, StockCodePicker lookupRunner) {
    mode = 2;
this.activity=activity;
this.codeInput=codeInput;
this.suppressWatcher=suppressCodeWatcher;
this.codeHolder=selectedStockCode;
this.selectedLabel=selectedCode;
this.refreshAction=refreshQuote;
this.searchButtons=priceButtonHolder;
this.lookupAction=lookupRunner;
}

    public TradeActionClickListener(MainActivity activity, Spinner accountMode, Spinner broker, EditText appKey, EditText appSecret, EditText accountNo, EditText productCode, EditText virtualCash, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.suppressWatcher = accountMode;
        this.codeHolder = broker;
        this.codeInput = appKey;
        this.selectedLabel = appSecret;
        this.refreshAction = accountNo;
        this.searchButtons = productCode;
        this.lookupAction = virtualCash;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {

        Spinner accountMode=(Spinner) suppressWatcher;
        Spinner broker=(Spinner) codeHolder;
        EditText appSecret=(EditText) selectedLabel;
        EditText accountNo=(EditText) refreshAction;
        EditText productCode=(EditText) searchButtons;
        EditText virtualCash=(EditText) lookupAction;

                                // Account changes are refused while auto trading runs, before any
                                // input is read.
                                if(activity.repository.isAutoTradeRunning()) {
                                        activity.showToast("증권사를 변경하기 전에 자동매매를 중지하세요.");
                                        return;
                                }
                                int idx=accountMode.getSelectedItemPosition();
        // Position 0 maps to VIRTUAL, 2 to REAL, and any other position, such as 1, to PAPER.
        AccountConfig.Mode selectedMode=idx == 0 ? AccountConfig.Mode.VIRTUAL : idx == 2 ? AccountConfig.Mode.REAL : AccountConfig.Mode.PAPER;
        AccountConfig draft=new AccountConfig(AccountConfig.Broker.values()[broker.getSelectedItemPosition()], selectedMode, codeInput.getText().toString(), appSecret.getText().toString(), accountNo.getText().toString(), productCode.getText().toString());
        java.util.List<String> invalidFields=draft.validate();
        // validate() returns messages for bad fields; only the first is shown, and nothing is
        // applied.
        if(!invalidFields.isEmpty()) {
                activity.showToast(invalidFields.get(0));
                return;
        }
        long initialVirtualCash;
        try {
                // Only virtual accounts parse the cash field and other modes use 0, so a malformed
                // amount blocks only virtual setups.
                initialVirtualCash = draft.isVirtual()?MainActivity.parseAmount(virtualCash.getText().toString()):0L;
        } catch(Exception parseError) {
                activity.showToast(MainActivity.errorMessage(parseError));
                return;
        }
        BillingTask saveAndResolve=new BillingTask(activity, draft, initialVirtualCash,view);
        // 실계좌는 위험 고지에 동의한 뒤에만 바로 적용합니다.
        if(!draft.isReal()||"accepted".equals(activity.repository.database.getAppState("live_investment_risk_ack_v1"))){
            saveAndResolve.run();
        }else activity.showRealInvestmentWarning(saveAndResolve);
            }
            return;
            case 1: {
                Spinner accountMode=(Spinner) suppressWatcher;
                Spinner broker=(Spinner) codeHolder;
                EditText appSecret=(EditText) selectedLabel;
                EditText accountNo=(EditText) refreshAction;
                EditText productCode=(EditText) searchButtons;
                EditText virtualCash=(EditText) lookupAction;
                // Only asks here; the positive button hands every account input to
                // VirtualAccountConfirmListener, and the cancel button has no listener.
                activity.createDialogBuilder().setTitle("입력 금액으로 다시 시작할까요?")
                        .setMessage("가상 잔고와 체결내역을 삭제하고, 위에 입력한 가상 투자금을 새 원금으로 설정합니다.")
                        .setNegativeButton("취소", null)
                        .setPositiveButton("초기화", new VirtualAccountConfirmListener(activity, broker, accountMode, codeInput, appSecret, accountNo, productCode, virtualCash)).show();
            }
            return;
            default: {
                boolean[] suppressCodeWatcher=(boolean[]) suppressWatcher;
                String[] selectedStockCode=(String[]) codeHolder;
                PriceQueryRunnable refreshQuote=(PriceQueryRunnable) refreshAction;
                Button[] priceButtonHolder=(Button[]) searchButtons;
                StockCodePicker lookupRunner=(StockCodePicker) lookupAction;
String query=codeInput.getText().toString().trim();
                // 종목 코드 형식이면 바로 선택하고, 아니면 전체 종목에서 검색합니다.
                if(query.isEmpty()) {
                        activity.showToast("종목명·초성·코드를 입력하세요.");
                } else if (query.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) {
                        // The shared flag is raised only around this programmatic setText and
                        // lowered again before the quote refresh.
                        suppressCodeWatcher[0]=true;
                        selectedStockCode[0]=query;
                        codeInput.setText(query);
                        codeInput.setSelection(codeInput.length());
                        suppressCodeWatcher[0]=false;
                        Locale locale=Locale.KOREA;
                        selectedLabel.setText("선택 종목 · ".concat(query));
                        selectedLabel.setTextColor(activity.warningColor);
                        refreshQuote.run();
                } else {
                        // The lookup button taken from the shared holder shows the progress; the
                        // search result goes to StockListCallback with the code cell, the label
                        // and the picker.
                        activity.runInBackground(priceButtonHolder[0], "전체 종목 검색 중",new TickerResolver(activity, query, 2),new StockListCallback(activity, selectedStockCode, selectedLabel, lookupRunner), false);
                }
                return;
            }
        }
    }
}
