/*
 * Checks that BillingManager treats an account with no purchases as unpaid and grants nothing for
 * an unaccepted purchase. connect() leaves no client here, so the test installs a b_2 client by
 * hand and calls queryPurchases twice, settling after each call. The first query must clear the
 * stored ad-free record and leave ads on. The second query adds one purchase, which must neither
 * set the ticker ready nor queue a token.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import ads.util.i_2;
import app.ui.MainActivityTask;
import billing.override.a_2;
import billing.override.b_2;
import billing.override.g_2;
import com.jalrorio.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Billing stays unpaid: no purchases clear a stored ad-free state, and an unsigned purchase unlocks nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingManagerUnpaidTest {

    /**
     * Blocks until an empty task submitted through client.e() has run, then idles the main looper,
     * so work the query posts back has finished before the assertions read state.
     */
    private static void settle(b_2 client) throws Exception {
        client.e().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchasesQueryAnswersUnpaid() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        SharedPreferences prefs = activity.getSharedPreferences("avs-signed-ad-free-v1", 0);
        // Seeds a stored ad-free record so the unpaid answer has something to remove.
        prefs.edit().putString("data", "{}").putString("signature", "old").apply();
        BillingManager billing = new BillingManager(activity, new MainActivityTask(activity, 18));

        billing.connect();
        assertNull(billing.client);

        b_2 client = new b_2(new i_2(26), activity, new a_2(activity));
        client.t = true;
        billing.client = client;
        billing.queryPurchases();
        settle(client);

        assertFalse(billing.querying);
        assertFalse(billing.ticker.ready);
        // An empty preferences file proves the unpaid answer removed both stored keys.
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(activity.adSdkReady);

        String json = "{\"packageName\":\"" + activity.getPackageName() + "\",\"productId\":\"remove_ads_lifetime\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"purchaseTime\":1,\"quantity\":1}";
        // Even with its signature attached, this purchase must leave the ticker not ready and add
        // no pending token.
        client.purchases.add(new g_2(json, "c2lnbmF0dXJl"));
        billing.queryPurchases();
        settle(client);

        assertFalse(billing.ticker.ready);
        assertEquals(0, billing.pendingTokens.size());
    }
}
