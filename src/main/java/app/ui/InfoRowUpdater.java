/*
 * Main-thread step that renders the home tab's status panel from a row of values or from an error.
 * It clears scanning first, then does nothing if the activity is destroyed, an ad was requested or
 * another tab is shown. If the panel is no longer rootLayout, or pauseCount differs from the
 * captured version, the whole panel is reloaded instead of updated.
 */
package app.ui;

import android.widget.LinearLayout;

import com.jalrorio.mobile.MainActivity;

import java.util.Arrays;
import java.util.List;

public final class InfoRowUpdater implements Runnable {

    public final MainActivity activity;

    public final LinearLayout container;

    /**
     * Compared with owner.pauseCount in run; any difference sends run to reloadStatusPanel.
     */
    public final int version;

    public final Exception error;

    /**
     * Positional list read by index: 0 title, 1 detail, 2 Integer color, 4 Boolean tile flag, 10
     * note String, 11 Boolean that forces a card. It needs at least 12 entries.
     */
    public final List rows;

    public InfoRowUpdater(MainActivity activity, LinearLayout container, int version, Exception error, List rows) {
        this.activity = activity;
        this.container = container;
        this.version = version;
        this.error = error;
        this.rows = rows;
    }

    @Override
    public final void run() {
        MainActivity owner = activity;
        LinearLayout panel = container;
        int generation = version;
        Exception failure = error;
        List values = rows;
        owner.scanning = false;

        if (!(owner.destroyed || owner.adRequested || owner.currentTab != 0)) {
            if (owner.rootLayout != panel || owner.pauseCount != generation)
                owner.reloadStatusPanel();
            else if (failure != null) {
                // On error the tag is cleared, so the next successful result rebuilds the panel
                // even if its values equal the previous ones.
                panel.setTag(null);
                panel.removeAllViews();
                panel.addView(owner.buildStatusCard("운용 상태 조회 지연", owner.colorWarning, "표시 정보를 다시 확인합니다. ".concat(MainActivity.errorMessage(failure))));
            }
            else {
                owner.bindChips(owner.flowLayout, owner.tradingService.getStatusChips());
                // Holds only the displayed indexes and is stored as the panel tag. Changes at
                // other indexes do not cause a rebuild.
                List list = Arrays.asList(values.get(0), values.get(1), values.get(2), values.get(4), values.get(10), values.get(11));

                // rebuild only when the shown values changed
                if (!list.equals(panel.getTag())) {
                    String title = (String)values.get(0);
                    String detail = (String)values.get(1);
                    int color = (Integer)values.get(2);
                    boolean isTile = (Boolean)values.get(4);
                    String note = (String)values.get(10);
                    panel.removeAllViews();
                    // A full status card is used for tiles, for danger or warning colors, or when
                    // index 11 is true. Otherwise the title becomes a single 14F label in that
                    // color.
                    if (isTile || color == owner.colorDanger || color == owner.colorWarning || (Boolean)values.get(11))
                        panel.addView(owner.buildStatusCard(title, color, detail));
                    else
                        panel.addView(owner.makeLabel(title, 14F, color, 1));
                    // An empty note adds no view. A non-empty note goes below with an 8 margin.
                    if (!note.isEmpty())
                        panel.addView(owner.makeNote(note), owner.marginParams(8));
                    panel.setTag(list);
                }
            }
        }
    }
}
