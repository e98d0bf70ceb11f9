/*
 * Filters the given scan results by the selected bucket, sorts them in the chosen order and
 * redraws the container as a card grid or a compact list, with a section title and an empty-state
 * hint. Each run first clears the container and the activity's callbacks and viewTags maps, then
 * registers a HoldingViewState for each drawn ticker in callbacks, so that map reflects only the
 * latest drawing. When activity.dataLoaded is true, the bucket spinner is ignored and the title
 * counts watchlist items instead of recommendations. The shown tickers are then passed to
 * activity.listLayout in display order.
 */
package app.ui;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.order.recovery.TradingService;
import app.text.Strings;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.NumericExtractor;
import com.jalrorio.mobile.model.RecommendationPolicy;
import com.jalrorio.mobile.model.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// 후보 종목 목록을 필터·정렬해 카드 격자 또는 목록으로 다시 그린다.
public final class CandidateListRenderer implements Runnable {
/**
 * results is read again on every run, and gridMode is final, so switching between grid and list
 * needs a new renderer.
 */
public final MainActivity activity; public final LinearLayout container; public final Spinner bucketSpinner; public final List results; public final Spinner sortSpinner; public final boolean gridMode;

public CandidateListRenderer(MainActivity activity, LinearLayout container, Spinner bucketSpinner, List results, Spinner sortSpinner, boolean gridMode) { this.activity = activity; this.container = container; this.bucketSpinner = bucketSpinner; this.results = results; this.sortSpinner = sortSpinner; this.gridMode = gridMode; }

@Override
public final void run() {
 MainActivity activity2 = this.activity; LinearLayout candidateContainer = this.container;
     candidateContainer.removeAllViews();
     // Clearing callbacks together with the views leaves no entry pointing at a view that was just
     // removed.
     activity2.callbacks.clear();
     activity2.viewTags.clear();
     // With dataLoaded set, index 0 forces the unfiltered path below, whatever the spinner shows.
     int bucketIndex = activity2.dataLoaded ? 0 : this.bucketSpinner.getSelectedItemPosition();
     List<ScanResult> visibleResults = new ArrayList<>();
     List<ScanResult> currentResults = this.results;
     int length = currentResults.size();
     int index = 0;
     while (index < length) {
         ScanResult result = currentResults.get(index);
         // Null entries never match. Index 0 keeps every non-null result, 1 to 3 compare the
         // bucket text exactly, 4 defers to RecommendationPolicy.isAlpha, and any higher index
         // matches nothing. Example: index 2 with buckets 단기, 중기, 중기 keeps the last two.
         boolean matched = result != null && bucketIndex > 0
                 ? (bucketIndex == 1 ? "단기".equals(result.bucket)
                 : bucketIndex == 2 ? "중기".equals(result.bucket)
                 : bucketIndex == 3 ? "장기".equals(result.bucket)
                 : bucketIndex == 4 && RecommendationPolicy.isAlpha(result))
                 : result != null;
         if (matched) visibleResults.add(result);
         index++;
     }
     // Spinner positions 1 and 2 pick comparator modes 1 and 2; every other position, including 0,
     // falls back to mode 3. Collections.sort is stable, so ties keep their filter order.
     if (this.sortSpinner.getSelectedItemPosition() == 1) Collections.sort(visibleResults, new app.sorting.PortfolioTargetComparator(1));
     else if (this.sortSpinner.getSelectedItemPosition() == 2) Collections.sort(visibleResults, new app.sorting.PortfolioTargetComparator(2));
     else Collections.sort(visibleResults, new app.sorting.PortfolioTargetComparator(3));
     // The label only shapes the title, and for index 0 or any unknown index it is 전체, which drops
     // the prefix. Example: index 3 with 5 matches gives 장기 추천종목 5개, while index 0 gives 추천종목 5개.
     String bucketLabel = bucketIndex == 1 ? "단기" : bucketIndex == 2 ? "중기" : bucketIndex == 3 ? "장기" : bucketIndex == 4 ? "알파바이퍼" : "전체";
     String title = activity2.dataLoaded ? ("관심종목 " + visibleResults.size() + "개")
             : (("전체".equals(bucketLabel) ? "" : bucketLabel + " ") + "추천종목 " + visibleResults.size() + "개");
     // An empty list swaps the count title for a "none" title and adds a hint text instead of any
     // cards.
     candidateContainer.addView(activity2.buildSectionTitle(visibleResults.isEmpty() ? (activity2.dataLoaded ? "관심종목 없음" : "추천종목 없음") : title));
     if (visibleResults.isEmpty()) {
         candidateContainer.addView(activity2.createEmptyText(activity2.dataLoaded
                 ? "추천종목 카드의 ☆를 눌러 관심종목을 등록하세요."
                 : "추천종목분석을 실행하면 전략별 추천종목이 표시됩니다."));
 } else {
         if (this.gridMode) {
             GridLayout grid = new GridLayout(activity2);
             // Worked example: 400 dp wide at font scale 1.0 leaves 368 ≥ 280, so two columns. At
             // font scale 1.5 the threshold becomes 420, so one column.
             int screenDp = activity2.getResources().getConfiguration().screenWidthDp;
     // 글꼴 배율을 고려해 카드 두 장이 들어갈 폭이면 2열
     int desiredWidth = (screenDp - 32) >= Math.ceil(activity2.getResources().getConfiguration().fontScale * 280.0f) ? 2 : 1;
             grid.setColumnCount(desiredWidth);
             // Alignment mode 0 is ALIGN_BOUNDS. Default margins are off because each card sets
             // its own 3 dp margins.
             grid.setAlignmentMode(0);
             grid.setUseDefaultMargins(false);
             int columnCount = desiredWidth;
             for (int i = 0; i < visibleResults.size(); i++) {
                 // Cards fill row by row: with two columns card 3 lands in row 1, column 1, and
                 // card 4 in row 2, column 0. Width 0 with column weight 1.0 makes the columns
                 // share the width equally, and height -2 wraps the content.
                 GridLayout.Spec rowSpec = GridLayout.spec(i / columnCount, GridLayout.FILL);
                 GridLayout.Spec colSpec = GridLayout.spec(i % columnCount, 1.0f);
                 GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams(rowSpec, colSpec);
                 gridParams.width = 0;
                 gridParams.height = -2;
                 gridParams.setMargins(activity2.dp(3), activity2.dp(3), activity2.dp(3), activity2.dp(3));
                 ScanResult result2 = (ScanResult) visibleResults.get(i);
                 // A zero change counts as up, so it shows the up color and ▲.
                 boolean isUp = result2.changeRate >= 0.0;
                 int statusColor = isUp ? activity2.upColor : activity2.downColor;
                 int bucketColor = activity2.colorForStatus(result2.bucket);
                 int cardBgColor = MainActivity.blendColor(activity2.darkMode ? 0.11f : 0.055f, activity2.surfaceColor2, bucketColor);
                 LinearLayout card = activity2.createColoredColumn(cardBgColor);
                 card.setPadding(activity2.dp(12), activity2.dp(11), activity2.dp(12), activity2.dp(10));
                 int cardStrokeColor = MainActivity.blendColor(0.12f, cardBgColor, bucketColor);
                 card.setBackground(activity2.createBorderedBackground(cardBgColor, cardStrokeColor, 14));
                 card.setElevation(activity2.dp(2));
                 card.setClickable(true);
                 card.setFocusable(true);
                 // The whole card and the star below both use WatchlistClickListener, but with
                 // different kinds, so a star tap goes to its own listener.
                 card.setOnClickListener(new WatchlistClickListener(activity2, result2, 2));
     LinearLayout headerRow = activity2.createColoredRow(0);
                 headerRow.setGravity(48);
                 headerRow.setBaselineAligned(false);
     TextView tvName = activity2.createText(result2.name, 16.0f, activity2.primaryTextColor, 1);
                 // Fixing the name to exactly two lines keeps card headers the same height across
                 // a row.
                 tvName.setMinLines(2);
                 tvName.setMaxLines(2);
                 tvName.setEllipsize(TextUtils.TruncateAt.END);
                 headerRow.addView(tvName, new LinearLayout.LayoutParams(0, -2, 1.0f));
     TradingService tradingService = activity2.repository;
                 String ticker = result2.ticker;
                 // The star state is read from the database at draw time, so on screen it changes
                 // only when run is called again.
                 boolean isBookmarked = tradingService.database.isWatchlisted(ticker);
                 TextView tvFav = activity2.createText(isBookmarked ? "★" : "☆", 21.0f,
     isBookmarked ? activity2.warningColor : activity2.mutedColor, 0);
                 tvFav.setGravity(17);
                 tvFav.setClickable(true); tvFav.setFocusable(true);
                 tvFav.setContentDescription(isBookmarked ? "관심종목 해제" : "관심종목 등록");
                 tvFav.setOnClickListener(new WatchlistClickListener(activity2, result2, 1));
                 headerRow.addView(tvFav, new LinearLayout.LayoutParams(activity2.dp(44), activity2.dp(44)));
                 card.addView(headerRow);
                 LinearLayout marketRow = activity2.createColoredRow(0);
                 marketRow.setGravity(16);
                 marketRow.setBaselineAligned(false);
     TextView tvMarket = activity2.createText(result2.listingMarketLabel(), 11.0f, activity2.mutedColor, 0);
                 marketRow.addView(tvMarket, new LinearLayout.LayoutParams(0, -2, 1.0f));
     View tvBucket = activity2.createBucketBadge(result2.bucket, bucketColor);
                 marketRow.addView(tvBucket);
                 card.addView(marketRow);
                 String highLowText = activity2.buildHighLowText(result2.todayHighPrice, result2.todayLowPrice, true);
                 TextView tvPrice2 = activity2.createText(activity2.numberFormat.format(result2.price), 19.0f, statusColor, 1);
                 card.addView(tvPrice2);
     // Math.abs strips the sign because the arrow already shows the direction; for example, -1.234
     // becomes ▼ 1.23%.
     TextView tvChange = activity2.createText((isUp ? "▲ " : "▼ ") + String.format(Locale.KOREA, "%.2f%%", Math.abs(result2.changeRate)), 13.0f, statusColor, 1);
                 card.addView(tvChange, activity2.createFullWidthParams(3));
     TextView tvHighLow = activity2.createText(highLowText, 11.0f, activity2.mutedColor, 0);
                 card.addView(tvHighLow, activity2.createFullWidthParams(3));
     String scoreInfo;
                 if (!"관심".equals(result2.bucket)) {
                     // A copy of all repository scan results is sorted descending by
                     // NumericExtractor(1), with ties broken descending by LongFieldExtractor(0),
                     // and this ticker's 1-based position becomes the rank. The copy leaves the
                     // repository list's order untouched. The ranking is rebuilt for every card.
                     ArrayList ranked = new ArrayList<>(activity2.repository.getScanResults());
                     ranked.sort(Comparator.comparingDouble(new NumericExtractor(1)).reversed()
                             .thenComparing(Comparator.comparingLong(new LongFieldExtractor(0)).reversed()));
                     // 전체 분석 결과 안에서의 순위(1부터), 없으면 0
                     int rank = 0;
                     for (int position = 0; position < ranked.size(); position++) {
                         if (((ScanResult) ranked.get(position)).ticker.equals(result2.ticker)) {
                             rank = position + 1;
                             break;
                         }
                     }
                     // A ticker absent from the repository results keeps rank 0 and gets the 관심
                     // prefix. Example: found third with score 71.6 gives #3 · AVS 72; not found
                     // gives 관심 · AVS 72.
                     scoreInfo = (rank > 0 ? Strings.concat("#", rank, " · ") : "관심 · ") + "AVS " + String.format(Locale.KOREA, "%.0f", result2.score);
                 } else {
                     scoreInfo = "분석 전";
                 }
                 card.addView(activity2.createText(scoreInfo, 11.0f, activity2.mutedColor, 0), activity2.createFullWidthParams(5));
     TextView tvVolume = activity2.createText("거래량 " + activity2.formatKoreanAmount(result2.volume), 11.0f, activity2.mutedColor, 0);
                 card.addView(tvVolume, activity2.createFullWidthParams(3));
                 // 관심 items show 분석 전 above and get no ratio bar.
                 if (!"관심".equals(result2.bucket)) card.addView(activity2.buildRatioBar(result2.score, bucketColor), activity2.createFullWidthParams(6));
                 // Kind 1 stores the price, change, volume and high/low views plus today's high
                 // and low under the ticker. A ticker repeated in the list replaces the earlier
                 // entry, so only its last card stays in the map.
                 activity2.callbacks.put(result2.ticker, new HoldingViewState(1, tvPrice2, tvChange, tvVolume, tvHighLow, 0, 0, 0, result2.todayHighPrice, result2.todayLowPrice));
                 grid.addView(card, gridParams);
             }
             candidateContainer.addView(grid, activity2.createFullWidthParams(6));
         } else {
             LinearLayout group = activity2.createColoredColumn(0);
             for (ScanResult result3 : visibleResults) {
                 LinearLayout rowLayout = activity2.createColoredColumn(0);
                 rowLayout.setTag("candidate:list-line");
                 LinearLayout rowContent = activity2.createColoredColumn(0);
                 rowContent.setTag("candidate:summary");
                 rowContent.setPadding(activity2.dp(12), activity2.dp(12), activity2.dp(12), activity2.dp(12));
                 LinearLayout topRow = activity2.createColoredRow(0);
                 topRow.setBaselineAligned(false);
                 topRow.setGravity(48);
                 SpannableStringBuilder nameSsb = new SpannableStringBuilder(result3.name);
                 // StyleSpan(1) is bold, and flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so the suffix
                 // appended next does not inherit the bold.
                 nameSsb.setSpan(new StyleSpan(1), 0, nameSsb.length(), 33);
                 int tickerContentStart = nameSsb.length();
                 nameSsb.append(" (" + result3.listingMarketLabel() + ", " + result3.ticker + ")");
                 nameSsb.setSpan(new ForegroundColorSpan(activity2.mutedColor), tickerContentStart, nameSsb.length(), 33);
                 // The suffix size is given in pixels as 12 times scaledDensity, rounded; for
                 // example, 36 px at scaledDensity 3.0. It therefore follows the user's font scale
                 // the way sp units do.
                 nameSsb.setSpan(new AbsoluteSizeSpan(Math.round(12 * activity2.getResources().getDisplayMetrics().scaledDensity)), tickerContentStart, nameSsb.length(), 33);
                 TextView tvName = activity2.createText(nameSsb, 16.0f, activity2.primaryTextColor, 0);
                 tvName.setTag("candidate:name");
                 topRow.addView(tvName, new LinearLayout.LayoutParams(0, -2, 1.0f));
                 String bucketName = result3.bucket;
                 // Only the badge text is shortened to 알파; the badge color still comes from the
                 // full bucket name, and a null bucket passes through unchanged.
                 if (bucketName != null && bucketName.contains("알파")) bucketName = "알파";
                 View tvBucket = activity2.createBucketBadge(bucketName, activity2.colorForStatus(result3.bucket));
                 tvBucket.setTag("candidate:bucket");
                 LinearLayout.LayoutParams bucketParams = new LinearLayout.LayoutParams(-2, -2);
                 bucketParams.setMarginStart(activity2.dp(10));
                 topRow.addView(tvBucket, bucketParams);
                 rowContent.addView(topRow);
                 LinearLayout infoRow = activity2.createColoredRow(0);
                 infoRow.setBaselineAligned(false);
                 infoRow.setGravity(16);
     TextView tvPrice = activity2.createText(activity2.formatLabeledPrice("현재가", result3.price), 14.0f, result3.changeRate >= 0.0 ? activity2.upColor : activity2.downColor, 0);
                 tvPrice.setTag("candidate:현재가");
                 infoRow.addView(tvPrice, new LinearLayout.LayoutParams(0, -2, 1.0f));
     // Same rule as the grid: 관심 items show 분석 전 instead of a score.
     String scoreDisplay = "관심".equals(result3.bucket) ? "분석 전" : ("AVS " + String.format(Locale.KOREA, "%.0f", result3.score));
     TextView tvScore = activity2.createText(scoreDisplay, 16.0f, activity2.primaryTextColor, 1);
                 tvScore.setTag("candidate:score");
                 // 8388613 is Gravity.END, which aligns the score to the end edge in both text
                 // directions.
                 tvScore.setGravity(8388613);
                 LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(-2, -2);
                 scoreParams.setMarginStart(activity2.dp(10));
                 infoRow.addView(tvScore, scoreParams);
                 rowContent.addView(infoRow, activity2.createFullWidthParams(6));
                 rowLayout.addView(rowContent);
                 rowLayout.addView(activity2.createDivider(), MainActivity.createLineParams(activity2.dp(1)));
                 // List rows register kind 4 with only the price view; the change, volume and
                 // high/low slots are null.
                 activity2.callbacks.put(result3.ticker, new HoldingViewState(4, tvPrice, null, null, null, 0, 0, 0, result3.todayHighPrice, result3.todayLowPrice));
                 rowLayout.setClickable(true); rowLayout.setFocusable(true);
                 rowLayout.setTooltipText(result3.listingMarketLabel()); rowLayout.setOnClickListener(new WatchlistClickListener(activity2, result3, 0));
                 group.addView(rowLayout);
             }
             candidateContainer.addView(group, activity2.createFullWidthParams(4));
         }
     }
     // Tickers are collected after sorting, so listLayout receives them in display order, and an
     // empty list when nothing matched.
     List<String> visibleTickers = new ArrayList<>();
     for (ScanResult result4 : visibleResults) visibleTickers.add(result4.ticker);
     activity2.listLayout(visibleTickers);
}
}
