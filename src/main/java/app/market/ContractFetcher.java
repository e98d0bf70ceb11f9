/*
 * Returns the JSON for one code; fetchKospi200Contract calls it once per candidate code.
 */
package app.market;

import org.json.JSONObject;

public interface ContractFetcher {
        JSONObject fetchJson(String orderNo);
    }
