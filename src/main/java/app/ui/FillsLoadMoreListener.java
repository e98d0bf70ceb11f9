/*
 * Loads the next page of trade fills for one symbol within a performance window when the more
 * button is clicked, and appends the new rows to the container. The one-element arrays act as
 * mutable cells shared with the code that built the list. fills[0] holds the last fill shown and
 * serves as the cursor for the next request. loadedCount[0] holds the running number of rows
 * shown.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.ExecutionHistory;
import com.jalrorio.mobile.model.PerformanceWindow;

public final class FillsLoadMoreListener implements View.OnClickListener {

            private final MainActivity activity;

            private final PerformanceWindow window;

            private final String symbol;

            private final ExecutionHistory.Fill[] fills;

            private final LinearLayout container;

            private final int[] loadedCount;
            private final Button moreButton;

            public FillsLoadMoreListener(MainActivity activity, PerformanceWindow window, String symbol, ExecutionHistory.Fill[] last, LinearLayout itemContainer, int[] count, Button more) {
                this.activity = activity;
                this.window = window;
                this.symbol = symbol;
                fills = last;
                container = itemContainer;
                loadedCount = count;
                moreButton = more;
            }

            @Override
            public void onClick(View view) {
                // Sends the window bounds as text together with the current cursor fill, so each
                // click asks for the page that follows the last row shown.
                ExecutionHistory page = activity.repository.loadMoreFills(
                        window.from.toString(), window.to.toString(), symbol, fills[0]);
                // An empty page leaves the cursor and count unchanged; because 0 is below 10, the
                // button is then hidden below.
                if (!page.fills.isEmpty()) {
                    activity.appendFillRows(container, page.fills);
                    loadedCount[0] += page.fills.size();
                    // Moves the cursor to this page's last fill so the next click continues from
                    // there.
                    fills[0] = page.fills.get(page.fills.size() - 1);
                }
                // A short page or reaching the total count means nothing is left to load
                if (page.fills.size() < 10 || loadedCount[0] >= page.count) {
                    moreButton.setVisibility(View.GONE);
                }
            }
        }
