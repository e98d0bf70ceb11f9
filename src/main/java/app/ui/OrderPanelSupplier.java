/*
 * Builds the manual order panel: side, stock search, order type, exchange, quantity and price
 * inputs, a quote line, quick quantity buttons, a lookup button and the order button. Listeners
 * share state through one-element arrays created here: a flag raised around programmatic
 * search-text edits, the selected stock code, and the lookup button. The quote refresher is built
 * first and handed to both the picker and the lookup listener, while the order listener gets the
 * code cell and every input it needs.
 */
package app.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.market.ExchangeRouter;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OperationControlPolicy;

import java.util.function.Supplier;

/** 수동 주문 입력 화면을 구성합니다. */
public final class OrderPanelSupplier implements Supplier {

    public final MainActivity activity;
public final AccountConfig config;

public OrderPanelSupplier(MainActivity activity, AccountConfig config) {
this.activity=activity;
this.config=config;
}

    @Override
    public final Object get() {
LinearLayout panel=activity.createVerticalContainer(0);
boolean manualEnabled=OperationControlPolicy.isManualTradeEnabled(activity.repository.currentOperationMode());
Spinner side=activity.createSpinner(new String[]{"매수", "매도"});
EditText searchQuery=activity.createSearchField();
// One-element arrays serve as shared mutable cells so the listeners below see each other's
// updates; the code stays empty until a stock is picked.
boolean[] suppressCodeWatcher=new boolean[]{false};
String[] selectedStockCode=new String[]{""};
searchQuery.addTextChangedListener(new StockCodeWatcher(suppressCodeWatcher, selectedStockCode));
Spinner orderPrice=activity.createSpinner(new String[]{"지정가", "시장가"});
Spinner exchange=activity.createSpinner(ExchangeRouter.exchangeLabels(config));
EditText qty=activity.createInputField("수량", 2);
EditText price=activity.createInputField("주문가격", 2);
TextView quote=activity.createText("현재가 미조회", 13, activity.mutedColor, 0);
TextView selectedCode=activity.createText("선택된 종목 없음", 13, activity.warningColor, 1);
panel.addView(activity.createLabeledRow("구분", side));
panel.addView(activity.createLabeledRow("종목 검색", searchQuery));
panel.addView(selectedCode, activity.createFullWidthParams(6));
panel.addView(activity.createLabeledRow("주문방식", orderPrice));
        panel.addView(activity.createLabeledRow("주문 거래소", exchange));
panel.addView(activity.createLabeledRow("수량", qty));
panel.addView(activity.createLabeledRow("가격", price));
        panel.addView(quote, activity.createFullWidthParams(8));

// Starts hidden; of the objects built here, only the quote refresher is given it.
TextView autoQuantityHint=activity.createText("", 12, activity.accentColor2, 1);
autoQuantityHint.setVisibility(android.view.View.GONE);
panel.addView(autoQuantityHint, activity.createFullWidthParams(6));
orderPrice.setOnItemSelectedListener(new SelectionListener(1, price));
                LinearLayout quickAmountRow=activity.createColoredRow(0);
                quickAmountRow.addView(activity.createText("수량 빠른입력", 12, activity.mutedColor, 1), new LinearLayout.LayoutParams(0, activity.dp(40), 1.2f));
                String[] presetLabels={"1주", "5주", "10주", "25주"};
                for(String presetLabel:presetLabels){
                    // Strips the unit so the listener gets the bare count, e.g. "25주" becomes
                    // "25", along with the quantity field.
                    String presetWeeks=presetLabel.replace("주", "");
                    Button quickWeeks=activity.createToolButton(presetLabel, new ActionClickListener(4, qty, presetWeeks));
                    LinearLayout.LayoutParams quickParams=new LinearLayout.LayoutParams(0, activity.dp(40), 1.0f);
                    quickParams.setMarginStart(activity.dp(4));
                    quickAmountRow.addView(quickWeeks, quickParams);
                }
                panel.addView(quickAmountRow, activity.createFullWidthParams(8));
// Filled after the lookup button is created, because the refresher and lookup listener that need
// it are built before the button exists.
Button[] priceButtonHolder=new Button[]{null};
                PriceQueryRunnable refreshQuote=new PriceQueryRunnable(activity, priceButtonHolder, selectedStockCode, searchQuery, suppressCodeWatcher, selectedCode, quote, autoQuantityHint, config, side, qty, price);
                StockCodePicker lookupRunner=new StockCodePicker(activity, suppressCodeWatcher, selectedStockCode, searchQuery, selectedCode, refreshQuote);
Button checkPrice=activity.createActionButton("종목·시세 확인", activity.downColor, new TradeActionClickListener(activity, searchQuery, suppressCodeWatcher, selectedStockCode, selectedCode, refreshQuote, priceButtonHolder, lookupRunner));
priceButtonHolder[0]=checkPrice;
panel.addView(checkPrice, activity.createFullWidthParams(12));
// When manual trading is off for the current mode, the button says so, is disabled and is drawn at
// 45% opacity; real accounts use the up color.
String actionLabel=manualEnabled?"수동주문":"수동운용 전환 후 이용";
Button execute=activity.createActionButton(actionLabel, config.isReal()?activity.upColor:activity.accentColor2, new OrderOrIntervalClickListener(activity, selectedStockCode, searchQuery, side, qty, price, orderPrice, exchange, config));
execute.setEnabled(manualEnabled);
execute.setAlpha(manualEnabled?1f:0.45f);
panel.addView(execute, activity.createFullWidthParams(12));
return panel;
    }
}
