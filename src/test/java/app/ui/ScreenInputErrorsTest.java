/*
 * Robolectric tests that start MainActivity through the UiJobs helpers, enter one wrong value on a
 * screen, and check two things: the exact toast or dialog text shown, and that the stored state is
 * unchanged. The stored state is the account config, the schedule stop time, the watchlist or the
 * open sell dialog. Each test starts its own activity with start(). The sell test first sets up a
 * virtual account holding shares, and the order test first sets up a virtual account.
 */
package app.ui;

import static app.ui.UiJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.OperationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalServers;

/** A wrong input on the screens gets the message the code gives, and nothing is saved or sent. */
@RunWith(RobolectricTestRunner.class)
public class ScreenInputErrorsTest {

    @Test
    public void brokerAccountWithoutKeyIsRefused() throws Exception {
        MainActivity activity = start();
        click(screen(activity), "계좌");
        // Index 1 is the non-virtual choice, since ScreenJobsTest pairs index 0 with the
        // virtual-fund field; this mode needs an App Key, and none is typed.
        select(spinner(screen(activity), "투자 모드"), 1);
        click(screen(activity), "저장 후 연결 테스트");
        assertEquals("App Key를 확인하세요.", toast());
        // An invalid loaded config shows the refused form was not stored as usable.
        assertFalse(service().configStore.loadConfig().isValid());
    }

    @Test
    public void scheduleStopBeforeStartIsRefused() throws Exception {
        MainActivity activity = start();
        click(screen(activity), "설정");
        click(screen(activity), "스케줄 편집");
        // pickTime works on the row that holds the label, so the label's parent is passed; start
        // is set to 10 and stop to 9, which puts stop before start.
        pickTime((View) find(screen(activity), TextView.class, "운용 시작").getParent(), 10);
        pickTime((View) find(screen(activity), TextView.class, "거래 종료").getParent(), 9);
        // The unsaved-changes notice proves both picks registered, so the later refusal comes from
        // the order check and not from an unchanged form.
        assertTrue(find(screen(activity), TextView.class, "저장하지 않은 변경이 있습니다.") != null);
        click(screen(activity), "저장");
        assertEquals("거래 종료는 사전 분석·운용 시작 이후로 설정하세요.", toast());
        // "09:00" is what the picked stop hour of 9 would be saved as.
        assertFalse("09:00".equals(service().getScheduleSettings().stopTime));
    }

    @Test
    public void unlistedSixCharacterCodeIsNotAddedToTheWatchlist() throws Exception {
        MainActivity activity = start();
        String code = "123450";
        // Precondition: the stub server has no such instrument, so the quote lookup behind the add
        // fails.
        assertFalse(LocalServers.state().instruments.containsKey(code));
        activity.tabs[1].performClick();
        click(screen(activity), "관심종목");
        click(screen(activity), "종목 추가");
        field(dialogView(), "종목명 또는 코드").setText(code);
        click(dialogView(), "종목 검색");
        // Search results appear asynchronously as buttons labelled with the code, two spaces and
        // "+".
        await(() -> find(dialogView(), Button.class, code + "  +") != null);
        click(dialogView(), code + "  +");
        await(() -> dialogShows("처리 실패"));
        // The failure dialog carries the 404 text from the public quote request.
        assertTrue(dialogShows("가상투자 공개 시세 응답 404"));
        assertFalse(service().database.isWatchlisted(code));
    }

    @Test
    public void sellOverTheHoldingIsRefused() throws Exception {
        virtualAccount(OperationMode.MANUAL);
        // Three shares are held, so the 4 entered below is one more than the holding.
        buy("005930", 3);
        MainActivity activity = start();
        activity.tabs[2].performClick();
        run(300);
        click(screen(activity), "즉시매도");
        field(dialogView(), "수량").setText("4");
        positive(ShadowDialog.getLatestDialog());
        assertEquals("매도수량은 보유수량 안에서 입력하세요.", toast());
        // The sell dialog stays open after the refusal so the quantity can be corrected.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void manualOrderWithoutQuantityIsRefused() throws Exception {
        virtualAccount(OperationMode.MANUAL);
        MainActivity activity = start();
        activity.tabs[3].performClick();
        click(screen(activity), "수동 주문");
        // A ticker is filled but the quantity is left empty, which the order path rejects as below
        // one share.
        field(screen(activity), "종목명 또는 코드").setText("005930");
        click(screen(activity), "수동주문");
        assertEquals("주문수량은 1주 이상이어야 합니다.", toast());
    }
}
