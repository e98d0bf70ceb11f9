/*
 * Tracks a single remove-ads purchase through a Play Billing client. connect builds the client
 * once, then either queries at once or starts a connection through a MultiCallbackAdapter.
 * queryPurchases gives each query a new session number from ticker, posts a timeout task and sends
 * both a purchases query and a product query, whose results PurchaseListener posts back onto
 * handler. acknowledgePurchase and isValidPurchase act on returned purchases; any request that
 * throws runs the fallback task instead.
 */
package app.billing;

import app.profile.MultiCallbackAdapter;
import app.runnables.HandlerTask;
import app.tasks.ExpiryCleanupTask;
import app.timeouts.QueryTimeoutTask;
import app.bootstrap.TradeActionTask;
import app.ui.MainActivityTask;

import app.factory.n_2;
import app.factory.w_2;

import com.jalrorio.mobile.MainActivity;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.play_billing.q_2;
import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.x_2;

import ads.util.i_2;

import billing.override.a_2;
import billing.override.b_2;
import billing.override.d;
import billing.override.g_2;
import billing.override.h_2;
import billing.override.p_2;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local Play Billing manager for the single remove-ads purchase. */
public final class BillingManager implements AutoCloseable {
  public final MainActivity activity;
  public final MainActivityTask fallback;
  public final boolean enabled;
  public final String publicKey;

  public final SharedPreferences prefs;
  public final TickCounter ticker;
  /**
   * Set only by close; connect and queryPurchases return early once it is true, so no new request
   * starts after shutdown.
   */
  public boolean closed;
  /**
   * Set when a query starts so overlapping queries return early; the failure path in
   * queryPurchasesOrFallback clears it.
   */
  public boolean querying;

  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Tokens whose acknowledgement is in flight; HashSet.add returns false for a duplicate, which
   * stops a second request for the same token.
   */
  public final HashSet<String> pendingTokens = new HashSet<>();
  public b_2 client;
  /**
   * Set just before the asynchronous connection call so repeated connect calls during the
   * handshake return at once.
   */
  public boolean connecting;

  public BillingManager(MainActivity activity, MainActivityTask adsBootstrap) {
    this.activity = activity;
    // Base64 X.509 public key, decoded in isValidPurchase to check purchase signatures.
    this.publicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt2LFsVdKJzWGrNiK2JWxSqs7HrYbvAyIxTLstwUlSdEG4TvQs0B1COV/gHuA1kF5URKIBmzkm5iSFWQthV47g15Lf5Asmv6ykC2r6hHUzR+gu5N1x9mPqLCPpmwdW+D3ITGFX6fjIlCAO8KFD66rOm7i5/NFSX9/0Gjtv5WBE5X4qxJjqnzU7onqSIIebTL+w+lyZvGT16R0YeLX+K5VzRLvcRfgyGNn76ct+A2wlLqF8hTxtJsC77HgHURtBxaVw9jMDPMb65R014hqFifDnVdVbim3rCnHm1PD0DpDEFOa5hOyEafSkKzPMEQvyCTEUtwtFwrxj+7FnQ/fXQNbFQIDAQAB";
    this.fallback = adsBootstrap;
    this.enabled = false;
    // Mode 0 is Context.MODE_PRIVATE.
    this.prefs = activity.getSharedPreferences("avs-signed-ad-free-v1", 0);
    TickCounter counter = new TickCounter();
    counter.ready = false;
    this.ticker = counter;
  }

  public void connect() {
    if (!enabled || closed || connecting || querying) return;
    ticker.tick();
    if (client == null) {
      a_2 builder = new a_2(activity);
      builder.c = new PurchaseListener(this);
      builder.a = new i_2(26);
      builder.d = true;
      if (activity == null) {
        cs.v("Please provide a valid Context.");
        return;
      }
      if (builder.c == null) {
        cs.v("Please provide a valid listener for purchases updates.");
        return;
      }
      if (builder.a == null) {
        cs.v("Pending purchases for one-time products must be supported.");
        return;
      }
      PurchaseListener listener = builder.c;
      i_2 pendingParams = builder.a;
      // The listener was checked for null just above, so the first branch is the one taken here.
      if (listener != null) {
        client =
            builder.a()
                ? new p_2(pendingParams, activity, builder.c, builder)
                : new b_2(pendingParams, activity, builder.c, builder);
      } else {
        client =
            builder.a()
                ? new p_2(pendingParams, activity, builder)
                : new b_2(pendingParams, activity, builder);
      }
    }
    // When either condition holds, no new connection is made and the query runs directly;
    // queryPurchases checks the same condition.
    if (client.t || client.B()) {
      queryPurchasesOrFallback();
      return;
    }
    connecting = true;
    client.d(new MultiCallbackAdapter(this));
  }

  @Override
  public void close() {
    closed = true;
    // A null token removes every pending timeout and posted task on this handler.
    handler.removeCallbacksAndMessages(null);
    if (client != null) client.b();
  }

  public void runOnMainThread(Runnable action) {
    handler.post(new HandlerTask(12, this, action));
  }

  public void queryPurchasesOrFallback() {
    try {
      queryPurchases();
    } catch (RuntimeException ignored) {
      querying = false;
      ticker.tick();
      fallback.run();
    }
  }

  public void queryPurchases() {
    // Does nothing while another query is in flight or before the client meets the same condition
    // connect checks.
    if (closed || querying || client == null || !(client.t || client.B())) return;
    querying = true;
    final long sessionId = ticker.tick();
    final Runnable timeoutTask = new QueryTimeoutTask(this, sessionId, 3);
    // The timeout task carries this query's session number and fires after 15 seconds, while the
    // query call itself is given 30000 ms.
    handler.postDelayed(timeoutTask, 15000L);
    b_2 queryClient = client;
    ExpiryCleanupTask callback = new ExpiryCleanupTask(this, sessionId, 2);
    // If the query can't be scheduled, the callback gets the client's error result.
    if (b_2.f(
            new w_2(queryClient, callback),
            30000L,
            new r2.i_2(1, queryClient, callback),
            queryClient.g(),
            queryClient.e())
        == null) {
      d result = queryClient.j();
      queryClient.s(25, 9, result);
      q_2 ignored = t_2.i;
      callback.onPurchasesResponse(result, x_2.l);
    }
    b_2 productClient = client;
    h_2 params = new h_2();
    // The list holds exactly one product, so the empty check never returns and productTypes ends
    // with one entry.
    List<s1.i_2> products = Collections.singletonList(new s1.i_2());
    if (products == null || products.isEmpty()) {
      cs.v("Product list cannot be empty.");
      return;
    }
    HashSet<String> productTypes = new HashSet<>();
    for (s1.i_2 product : products) {
      productTypes.add("inapp");
    }
    if (productTypes.size() > 1) {
      cs.v("All products should be of the same product type.");
      return;
    }
    if ((params.a = t_2.j(products)) == null) {
      cs.v("Product list must be set to a non empty list.");
      return;
    }
    // A fresh params object receives only the checked product list before the request is sent.
    h_2 builtParams = new h_2();
    builtParams.a = params.a;
    productClient.c(builtParams, new PurchaseListener(this));
  }

  public void acknowledgePurchase(g_2 purchase) {
    // A missing field defaults to true, so the purchase is treated as already acknowledged and
    // nothing is sent.
    if (purchase.c.optBoolean("acknowledged", true)) return;
    if (!pendingTokens.add(purchase.b())) return;
    final Runnable timeout = new HandlerTask(13, this, purchase);
    // Posted before the request, so the timeout still runs if the callback never arrives.
    handler.postDelayed(timeout, 15000L);
    try {
      b_2 current = client;
      String token = purchase.b();
      if (token == null) {
        throw new IllegalArgumentException("Purchase token must be set");
      }
      n_2 params = new n_2(10, false);
      params.i = token;
      current.a(params, new TradeActionTask(8, this, purchase));
    } catch (RuntimeException ignored) {
      // Failed requests must not crash; clean up and fall back.
      pendingTokens.remove(purchase.b());
      fallback.run();
    }
  }

  public boolean isValidPurchase(g_2 purchase) {
    // purchaseState 4 marks a pending purchase; anything else counts as purchased.
    if (purchase.c.optInt("purchaseState", 1) == 4
        || !purchase.a().contains("remove_ads_lifetime")) {
      return false;
    }
    String originalJson = purchase.a;
    String signature = purchase.b;
    String packageName = activity.getPackageName();
    // Any missing input fails validation rather than throwing.
    if (originalJson == null || signature == null || publicKey == null) return false;
    try {
      if (publicKey.isEmpty()) return false;
      JSONObject json = new JSONObject(originalJson);
      String productId = json.optString("productId");
      JSONArray productIds = json.optJSONArray("productIds");
      // With productIds present it must hold exactly one entry equal to the product id; for
      // example ["remove_ads_lifetime"] passes, while a second entry or a different productId
      // field fails.
      if (productIds != null) {
        if (productIds.length() != 1
            || !"remove_ads_lifetime".equals(productIds.optString(0))
            || (!productId.isEmpty() && !"remove_ads_lifetime".equals(productId))) {
          return false;
        }
        productId = productIds.optString(0);
      }
      // The signed JSON must match this app's package, carry purchaseState 0, a non-empty
      // purchaseToken or token, a positive purchaseTime and a quantity of 1, where a missing
      // quantity counts as 1.
      if (!packageName.equals(json.optString("packageName"))
          || !"remove_ads_lifetime".equals(productId)
          || json.optInt("purchaseState", -1) != 0
          || json.optString("purchaseToken", json.optString("token")).isEmpty()
          || json.optLong("purchaseTime", 0L) <= 0L
          || json.optInt("quantity", 1) != 1) {
        return false;
      }
      // Verify the purchase JSON against its RSA signature.
      PublicKey key =
          KeyFactory.getInstance("RSA")
              .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
      // Verifies SHA1withRSA over the UTF-8 bytes of the unchanged original JSON against the
      // Base64-decoded signature.
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      verifier.update(originalJson.getBytes(StandardCharsets.UTF_8));
      return verifier.verify(Base64.getDecoder().decode(signature));
    } catch (Exception ignored) {
      // A malformed key, signature or JSON fails validation rather than throwing.
      return false;
    }
  }
}
