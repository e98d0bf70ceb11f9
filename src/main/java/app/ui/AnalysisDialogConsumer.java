/*
 * Receives a load error for a ticker and shows a themed error dialog built from
 * ApiHelpers.toErrorInfo. The message also says when data was last analysed or loaded, using
 * timestamp. The positive button depends on the error info: account settings, a retry that reruns
 * a ChartLoadTask built from the same fields, or no button.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Button;

import results.AnalysisResult;
import app.text.TextFormatter;
import app.prewarm.ApiHelpers;
import com.jalrorio.mobile.MainActivity;

import java.util.function.Consumer;

public final class AnalysisDialogConsumer implements Consumer {

    public final MainActivity activity;
    public final String ticker;
    public final long timestamp;
    public final Button button;
    public final String code;
    public final ThrowingSupplier tickerSupplier;
    public final ValueCallback successHandler;

    public AnalysisDialogConsumer(long timestamp, Button button, MainActivity activity, ValueCallback successHandler, ThrowingSupplier tickerSupplier, String ticker, String code) {
        this.activity = activity;
        this.ticker = ticker;
        this.timestamp = timestamp;
        this.button = button;
        this.code = code;
        this.tickerSupplier = tickerSupplier;
        this.successHandler = successHandler;
    }

    @Override
    public final void accept(Object value) {
        Exception error = (Exception) value;
        long timestamp = this.timestamp;
        MainActivity activity = this.activity;
        String ticker = this.ticker;
        // Built from the same inputs before the dialog, so the retry button reruns the identical
        // load.
        ChartLoadTask retryTask = new ChartLoadTask(timestamp, this.button, activity, this.successHandler, this.tickerSupplier, this.code, ticker);
        // The flag is true for the recommendation ticker, or for the market-info ticker when the
        // config is virtual. Because && binds tighter than ||, the virtual check applies only to
        // market info.
        AnalysisResult info = ApiHelpers.toErrorInfo(error,
                "추천자료".equals(ticker) || "시장정보".equals(ticker) && activity.repository.configStore.loadConfig().isVirtual());
        // A timestamp at or below 0 means nothing has completed yet. A positive value is formatted
        // as Korean time, with the analysis wording used only for the recommendation ticker.
        AlertDialog.Builder builder = activity.createThemedDialog()
                .setTitle(TextFormatter.builderOf(ticker, " · ").append((String) info.title).toString())
                .setMessage(new StringBuilder().append((String) info.body).append("\n\n")
                        .append("추천자료".equals(ticker)
                                ? timestamp <= 0L ? "아직 완료된 분석이 없습니다."
                                : ApiHelpers.formatKoreanTime("마지막 분석", timestamp)
                                : timestamp <= 0L ? "아직 정상 조회된 자료가 없습니다."
                                : ApiHelpers.formatKoreanTime("마지막 정상 조회", timestamp)).toString())
                .setNegativeButton("닫기", null);
        // Settings take priority over retry, so an error that needs settings never offers a retry.
        if (info.showSettings) {
            builder.setPositiveButton("계좌 설정", new ServiceStopDialogListener(activity, 4));
        } else {
            int reason = info.reason;
            // Reasons 2, 3 and 6 get no retry button, which leaves only the close button.
            if (reason != 2 && reason != 3 && reason != 6) {
                builder.setPositiveButton("다시 조회", new DialogRunnableClickListener(1, retryTask));
            }
        }
        builder.show();
    }
}
