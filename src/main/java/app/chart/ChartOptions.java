/*
 * Holds the six on/off chart indicator flags as an immutable value and serialises them to a JSON
 * object whose keys are the field names.
 */
package app.chart;

import org.json.JSONException;
import org.json.JSONObject;

/** Which indicators the chart page draws. */
public final class ChartOptions {
    public final boolean movingAverages;
    public final boolean bollinger;
    public final boolean macd;
    public final boolean rsi;
    public final boolean trendLine;
    public final boolean volume;

    public ChartOptions(boolean movingAverages, boolean bollinger, boolean macd, boolean rsi, boolean trendLine, boolean volume) {
        this.movingAverages = movingAverages;
        this.bollinger = bollinger;
        this.macd = macd;
        this.rsi = rsi;
        this.trendLine = trendLine;
        this.volume = volume;
    }

    /**
     * The keys repeat the field names exactly, so a reader of the JSON must use the same
     * spellings; all six flags are always written.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("movingAverages", movingAverages).put("bollinger", bollinger)
                .put("macd", macd).put("rsi", rsi).put("trendLine", trendLine).put("volume", volume);
    }
}
