/*
 * Rebuilds a list of order plan items grouped by ticker and filtered by the buy/sell spinner. Each
 * run clears the container and buckets the items that pass the filter by ticker, in first-seen
 * order. It then adds one collapsible section per ticker: a header with name, market and ticker, a
 * count badge, and one coloured line per side listing that side's distinct order types, plus a
 * hidden detail panel tied to a supplier for that group's rows. When no item passes the filter, an
 * empty-state text is shown instead.
 */
package app.ui;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PlanExecutionPolicy;

import app.chart.IconView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class OrderGroupRenderer implements Runnable {

        private final MainActivity activity;
        private final LinearLayout container;
        private final ArrayList<OrderPlanItem> items;
        private final Spinner sideFilter;
        private final AccountConfig account;

        public OrderGroupRenderer(MainActivity activity, LinearLayout container, ArrayList<OrderPlanItem> items, Spinner sideFilter, AccountConfig account) {
            this.activity = activity;
            this.container = container;
            this.items = items;
            this.sideFilter = sideFilter;
            this.account = account;
        }

        @Override
        public void run() {
            // Clearing first means a repeated run replaces the previous sections instead of adding
            // to them.
            container.removeAllViews();
            // LinkedHashMap keeps the groups in the order their ticker first appears in items.
            LinkedHashMap<String, List<OrderPlanItem>> groups = new LinkedHashMap<>();
            for (OrderPlanItem i : items) {
                boolean buy = PlanExecutionPolicy.isBuy(i);
                // The spinner is read for each item; position 0, or any position other than 1 and
                // 2, keeps every item.
                int f = sideFilter.getSelectedItemPosition();
                // 1 = buy orders only, 2 = sell orders only
                if ((f == 1 && !buy) || (f == 2 && buy)) continue;
                groups.computeIfAbsent(i.ticker, key -> new ArrayList<>()).add(i);
            }
            for (List<OrderPlanItem> rows : groups.values()) {
                // A group list is created only when an item is added to it, so it is never empty;
                // the name and ticker shown come from its first row.
                OrderPlanItem first = rows.get(0);
                LinearLayout header = activity.createRow(0);
                ViewGroup body = activity.createColumn(0);
                ViewGroup titleRow = activity.createRow(0);
                ViewGroup left = activity.createColumn(0);
                left.addView(activity.createText(first.name, 16, activity.primaryTextColor, 1));
                left.addView(activity.createText("(" + activity.repository.marketName(first.ticker) + ", " + first.ticker + ")", 12, activity.secondaryTextColor, 0), activity.topMarginParams(3));
                titleRow.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
                // The badge shows the group size, for example "3건" for three rows.
                titleRow.addView(activity.createBadge(rows.size() + "건", activity.accentColor));
                body.addView(titleRow);
                SpannableStringBuilder typeBuilder = new SpannableStringBuilder();
                // Keyed by side in first-seen order; the LinkedHashSet drops repeated order type
                // descriptions within a side.
                LinkedHashMap<String, LinkedHashSet<String>> typeBuckets = new LinkedHashMap<>();
                for (OrderPlanItem row : rows) {
                    typeBuckets.computeIfAbsent(row.side, ignored -> new LinkedHashSet<>()).add(MainActivity.describeOrderType(row));
                }
                for (Map.Entry<String, LinkedHashSet<String>> entry : typeBuckets.entrySet()) {
                    if (typeBuilder.length() > 0) typeBuilder.append("\n");
                    int start = typeBuilder.length();
                    String side = entry.getKey();
                    // Example: rows on one side with types A, A and B produce a single line "side
                    // · A / B".
                    typeBuilder.append(side)
                        .append(" · ")
                        .append(String.join(" / ", entry.getValue()));
                    // Only the exact side string "매수" gets the buy colour, and every other side
                    // gets the sell colour; the span runs from start to the current end, so it
                    // covers just this line.
                    typeBuilder.setSpan(new ForegroundColorSpan("매수".equals(side) ? activity.buyColor : activity.sellColor), start, typeBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                body.addView(activity.createText(typeBuilder, 13, activity.primaryTextColor, 0), activity.topMarginParams(6));
                header.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
                // The supplier receives only this group's rows, so the detail panel covers one
                // ticker.
                OrderPlanListSupplier supplier = new OrderPlanListSupplier(activity, rows, account, 0);
                String detailTitle = first.name + " " + rows.size() + "개 주문";
                LinearLayout detail = activity.createColumn(0);
                ViewGroup section = activity.createColumn(0);
                activity.styleExpandableHeader(header);
                IconView icon = activity.createExpandIcon();
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36));
                iconLp.setMarginStart(activity.dp(6));
                header.addView(icon, iconLp);
                int padding = activity.dp(12);
                detail.setPadding(padding, padding, padding, padding);
                detail.setBackgroundColor(activity.panelColor);
                // The detail panel starts as GONE, so each section first appears collapsed.
                detail.setVisibility(View.GONE);
                activity.bindExpandableSection(header, detail, icon, "inline:" + detailTitle, detailTitle, supplier);
                section.addView(header);
                section.addView(detail);
                View separator = new View(activity);
                separator.setBackgroundColor(activity.dividerColor);
                section.addView(separator, new LinearLayout.LayoutParams(-1, activity.dp(1)));
                container.addView(section);
            }
            // Only sections are added above, so a child count of zero means the filter left no
            // groups.
            if (container.getChildCount() == 0) container.addView(activity.createEmptyText("해당 주문이 없습니다."));
        }
    }
