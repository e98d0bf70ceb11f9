/*
 * Builds a JSON description of the current market from a snapshot plus daily stored values, and
 * compares two such descriptions.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.MarketContextPolicy;
import com.jalrorio.mobile.model.MarketSnapshot;

import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MarketContextJson {
    public static JSONObject buildContext(MarketSnapshot market, Function<String, String> dailyLookup) throws JSONException {
        JSONObject context = new JSONObject();
        // A missing snapshot, a non-finite or non-positive index value, a non-finite change rate,
        // or a snapshot failing the 300000 ms age check yields only available=false.
        if (market == null
                || !Double.isFinite(market.kospiValue) || !Double.isFinite(market.kosdaqValue)
                || market.kospiValue <= 0d || market.kosdaqValue <= 0d
                || !Double.isFinite(market.kospiChangeRate) || !Double.isFinite(market.kosdaqChangeRate)
                || !MarketContextPolicy.ageValid(market.updatedAt, System.currentTimeMillis(),
                300000L)) {
            return context.put("available", false);
        }
        context.put("available", true)
                .put("observedAt", market.updatedAt)
                .put("kospiValue", market.kospiValue)
                .put("kosdaqValue", market.kosdaqValue)
                .put("kospi", market.kospiChangeRate)
                .put("kosdaq", market.kosdaqChangeRate)
                .put("regime", market.regime.name());
        for (String prefix : new String[]{"kospi", "kosdaq"}) {
            JSONObject flow = new JSONObject();
            for (String field : new String[]{"flow_available", "flow_date", "flow_source",
                    "foreign_flow", "institution_flow"}) {
                // For example the kospi foreign flow comes from key market_kospi_foreign_flow and
                // lands under kospiFlow.foreign_flow; a null from the lookup leaves the field
                // absent, as JSONObject.put drops null values.
                flow.put(field, dailyLookup.apply("market_" + prefix + "_" + field));
            }
            context.put(prefix + "Flow", flow);
        }
        JSONObject macro = new JSONObject();
        for (String symbol : new String[]{"usdkrw", "oil", "gold", "us10y", "nasdaq100"}) {
            JSONObject value = new JSONObject();
            for (String field : new String[]{"value", "change", "quoted_at", "error"}) {
                value.put(field, dailyLookup.apply("night_" + symbol + "_" + field));
            }
            macro.put(symbol, value);
        }
        return context.put("macro", macro);
    }

    public static JSONObject diffBaseline(JSONObject baseline, JSONObject current) throws JSONException {
        JSONObject accuracy = new JSONObject().put("baseline", baseline).put("current", current);
        // Differences are in percentage points and added only when both sides are available;
        // baseline kospi 0.5 and current 1.2 give a kospiChangePp of about 0.7.
        if (baseline.optBoolean("available") && current.optBoolean("available")) {
            accuracy
                    .put("kospiChangePp", current.getDouble("kospi") - baseline.getDouble("kospi"))
                    .put("kosdaqChangePp", current.getDouble("kosdaq") - baseline.getDouble("kosdaq"));
        }
        return accuracy;
    }
}
