// Stands in for Play Billing's Purchase (a = original JSON, b = signature, c = parsed JSON).
package billing.override;

import org.json.JSONException;
import org.json.JSONObject;

public class g_2 {
    public final String a;
    public final String b;
    public final JSONObject c;

    public g_2(String json, String signature) throws JSONException {
        this.a = json;
        this.b = signature;
        this.c = new JSONObject(json);
    }

    /** The product ids. */
    public String a() {
        return c.has("productIds") ? c.optJSONArray("productIds").toString() : c.optString("productId");
    }

    /** The purchase token. */
    public String b() {
        return c.optString("token", c.optString("purchaseToken"));
    }
}
