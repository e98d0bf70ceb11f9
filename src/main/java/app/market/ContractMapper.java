/*
 * Turns one fetched JSON into a contract object; throwing ContractUnavailableException makes
 * fetchKospi200Contract try its next code.
 */
package app.market;

import org.json.JSONObject;

public interface ContractMapper {
        Object parse(String orderNo, JSONObject json) throws Exception;
    }
