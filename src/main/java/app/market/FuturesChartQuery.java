/*
 * Builds a daily chart request for one futures contract code and returns the JSON body after a
 * success check. The broker client, account, market flag and date range are fixed at construction,
 * so one instance can serve many codes through fetchJson.
 */
package app.market;

import com.jalrorio.mobile.model.AccountConfig;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class FuturesChartQuery implements ContractFetcher {
    public final KisBroker api;
    public final AccountConfig account;
    public final boolean useCommodityMarket;
    public final String startDate;
    public final String endDate;

    public FuturesChartQuery(
            KisBroker api,
            AccountConfig account,
            boolean useCommodityMarket,
            String startDate,
            String endDate
    ) {
        this.api = api;
        this.account = account;
        this.useCommodityMarket = useCommodityMarket;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public final JSONObject fetchJson(String code) {
        // The market division is "CM" when useCommodityMarket is set and "F" otherwise; the two
        // dates bound the range, and "D" is the period code sent to this daily chart endpoint.
        LinkedHashMap<String, String> query = KisBroker.mapOf(
                "FID_COND_MRKT_DIV_CODE",
                useCommodityMarket ? "CM" : "F",
                "FID_INPUT_ISCD",
                code,
                "FID_INPUT_DATE_1",
                startDate,
                "FID_INPUT_DATE_2",
                endDate,
                "FID_PERIOD_DIV_CODE",
                "D"
        );
        JSONObject response = (JSONObject) api.getWithRetry(
                account,
                account.baseUrl(),
                "/uapi/domestic-futureoption/v1/quotations/inquire-daily-fuopchartprice",
                "FHKIF03020100",
                "",
                query,
                true
        ).data;
        // The body goes through requireSuccess before it is returned, so any failure raised there
        // reaches the caller instead of a response.
        KisBroker.requireSuccess(response);
        return response;
    }
}
