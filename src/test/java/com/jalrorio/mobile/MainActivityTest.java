/*
 * Runs MainActivity against local stub servers. On start it fills the home screen from the
 * servers. Each tab swaps in its own screen. Pausing removes its repeating callbacks from the main
 * handler and resuming posts them again. Both tests start the stubs before the activity, because
 * the activity makes its requests during setup.
 */
package com.jalrorio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import avs.start.StartApp;
import stubserver.LocalServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeFillsFromTheServersAndEachTabOpensItsScreen() throws Exception {
        LocalServers.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the requests started during setup time to finish and update the views before
        // anything is checked.
        StartApp.runMainLooper(8000);

        assertEquals(0, activity.currentTab);
        StringBuilder status = new StringBuilder();
        StartApp.collectTexts(activity.rootLayout, status);
        // No account is configured, so the home screen shows the Korean prompt to set one up.
        assertTrue(status.toString(), status.toString().contains("계좌 설정 필요"));
        assertNotNull(activity.breakingNewsItem);
        assertEquals(activity.breakingNewsItem.title, activity.breakingTitleView.getText().toString());
        TextView kospi = activity.marketRows.get("market_kospi").priceView;
        // "-" is the text the row shows before a price arrives.
        assertNotEquals("-", kospi.getText().toString());

        // Holds one text per tab from 1 to 4. Its presence shows that the tab's own screen is in
        // the page column.
        String[] marks = {"순위 기준", "잔고 갱신", "계획 갱신", "체결내역 갱신"};
        for (int tab = 1; tab <= 4; tab++) {
            activity.tabs[tab].performClick();
            StartApp.runMainLooper(300);
            assertEquals(tab, activity.currentTab);
            StringBuilder texts = new StringBuilder();
            StartApp.collectTexts(activity.pageColumn, texts);
            assertTrue(texts.toString(), texts.toString().contains(marks[tab - 1]));
        }
        activity.tabs[0].performClick();
        assertEquals(0, activity.currentTab);
        // The news card is in the layout again after going back to home.
        assertNotNull(activity.newsCard.getParent());
    }

    @Test
    public void pauseStopsTheLoopsAndResumePostsThemAgain() {
        LocalServers.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.pause();
        // Pausing marks the ad as requested and removes callback loops[5] from the main handler.
        assertTrue(activity.adRequested);
        assertFalse(activity.mainHandler.hasCallbacks(activity.loops[5]));
        controller.resume();
        assertTrue(activity.mainHandler.hasCallbacks(activity.loops[5]));
        controller.pause().stop().destroy();
        // Destroying the activity sets its destroyed flag.
        assertTrue(activity.destroyed);
    }
}
