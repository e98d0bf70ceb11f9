package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.order.recovery.TradingService;
import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.OrderRequest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.LocalServers;

/** Starts MainActivity on the replacement servers and works its views as a user would. */
final class UiJobs {
    private UiJobs() {}

    static TradingService service() {
        return ((AvsApplication) RuntimeEnvironment.getApplication()).repository;
    }

    /** A virtual account with 10,000,000 won in the given operation mode. */
    static TradingService virtualAccount(OperationMode mode) {
        LocalServers.start();
        TradingService service = service();
        service.saveAccountConfig(new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.VIRTUAL, "", "", "", "01"));
        service.initializeAccount(10_000_000L);
        service.saveOperationMode(mode, service.getTradingHorizon());
        return service;
    }

    static void buy(String ticker, long quantity) throws Exception {
        service().submitOrder(new OrderRequest(OrderRequest.Side.BUY, ticker, quantity, 0L, true), "수동", "", "", () -> true);
    }

    static MainActivity start() throws Exception {
        LocalServers.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("avs_mobile_onboarding", 0).edit()
                .putBoolean("completed_tutorial_v2", true).putBoolean("first_journey_dismissed", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(500);
        return activity;
    }

    /** Lets the workers run in real time while the main looper catches up. */
    static void run(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) return;
            run(50);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        throw new AssertionError("timed out; toast " + toast() + "; dialog "
                + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage() : dialog));
    }

    static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether the latest dialog shows the text, as its title, message or a view's text. */
    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && (find(dialog.getWindow().getDecorView(), TextView.class, text) != null
                || dialog instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first shown view of the type whose text (or, for a field, hint) is the given one. */
    static <T extends TextView> T find(View root, Class<T> type, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) {
            TextView view = (TextView) root;
            CharSequence shown = view instanceof EditText ? view.getHint() : view.getText();
            if (shown != null && text.equals(shown.toString())) return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button with the text, else the view holding a text of it (an expandable header). */
    static void click(View root, String text) throws InterruptedException {
        View view = find(root, Button.class, text);
        if (view == null && find(root, TextView.class, text) != null) view = (View) find(root, TextView.class, text).getParent();
        if (view == null) throw new AssertionError("no view " + text);
        view.performClick();
        run(100);
    }

    static EditText field(View root, String hint) {
        return find(root, EditText.class, hint);
    }

    /** The spinner beside a row label. */
    static Spinner spinner(View root, String label) throws InterruptedException {
        return (Spinner) ((ViewGroup) find(root, TextView.class, label).getParent()).getChildAt(1);
    }

    static void select(Spinner spinner, int position) throws InterruptedException {
        spinner.setSelection(position);
        run(100);
    }

    static void positive(Dialog dialog) throws InterruptedException {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
    }

    /** Picks a time in the schedule editor's picker, as the time button opens it. */
    static void pickTime(View row, int hour) throws Exception {
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View child = ((ViewGroup) row).getChildAt(i);
            if (child instanceof Button && !(child instanceof Switch)) child.performClick();
            if (child instanceof Switch) ((Switch) child).setChecked(true);
        }
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        run(100);
    }

    /** Fills the account form for a broker account in the given investing mode and asks for the connection test. */
    static void connectAccount(MainActivity activity, int modePosition, String key, String secret, String account) throws Exception {
        click(screen(activity), "계좌");
        select(spinner(screen(activity), "투자 모드"), modePosition);
        field(screen(activity), "App Key").setText(key);
        field(screen(activity), "App Secret").setText(secret);
        field(screen(activity), "계좌번호 앞 8자리").setText(account);
        field(screen(activity), "상품코드").setText("01");
        click(screen(activity), "저장 후 연결 테스트");
    }

    /** Quotes the ticker in the manual order panel and asks to buy one share at the quoted price. */
    static void orderOneShare(MainActivity activity, String ticker) throws Exception {
        activity.tabs[3].performClick();
        click(screen(activity), "수동 주문");
        field(screen(activity), "종목명 또는 코드").setText(ticker);
        click(screen(activity), "종목·시세 확인");
        await(() -> !field(screen(activity), "주문가격").getText().toString().isEmpty());
        click(screen(activity), "1주");
        click(screen(activity), "수동주문");
    }
}
