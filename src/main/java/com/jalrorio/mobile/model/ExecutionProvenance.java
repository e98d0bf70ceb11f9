/*
 * Stamps a trade JSON record with fixed app version, app code and policy revision labels,
 * including research_live_approved set to false. The passed object is changed in place and
 * returned. executionModel gives a separate label for virtual versus broker-reported fills.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import org.json.JSONException;
import org.json.JSONObject;

/** Attaches app and policy revision fields to a trade record. */
public final class ExecutionProvenance {
    public static final String IMPLEMENTATION = "mobile-opening-entry-confirmed-exits-20261027";

    private ExecutionProvenance() { }

    public static JSONObject attach(JSONObject record) {
        try {
            // JSONObject.put returns the same object, so the chain adds every field to the passed
            // record and overwrites existing keys of the same names.
            return record.put("app_version", "11.6")
                    .put("app_code", 271)
                    .put("implementation_revision", IMPLEMENTATION)
                    .put("policy_revision", "performance-review-v4-profit-exits")
                    .put("entry_policy", "strategy-entry-v1")
                    .put("market_context_policy", "fresh-context-v2-previous-close")
                    .put("allocation_policy", "adaptive-allocation-v4-capital-sized-targets")
                    .put("score_policy", "web-factor-v10-krx-industry")
                    .put("research_policy", "strategy-research-v1")
                    .put("research_live_approved", false);
        } catch (JSONException e) { cs.throwRuntime(e); return null; }
    }

    /** Names the execution model: virtual fills or broker-reported fills. */
    public static String executionModel(boolean virtualMode) {
        return virtualMode ? "virtual-current-limit-v2-costs-unmodeled" : "broker-reported";
    }
}
