// Stands in for Play Billing's BillingClient. There is no Play Store here: the connection never
// completes, and a query answers unpaid (only purchases a test adds itself are returned).
package billing.override;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ads.util.i_2;
import app.billing.PurchaseListener;
import app.bootstrap.TradeActionTask;
import app.factory.n_2;
import app.product.ProductQueryResult;

public class b_2 {
    public boolean t;
    public final List<g_2> purchases = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public b_2(i_2 pending, Context context, PurchaseListener listener, a_2 builder) {
    }

    public b_2(i_2 pending, Context context, a_2 builder) {
    }

    public boolean B() {
        return t;
    }

    public void d(s1.c_2 listener) {
    }

    public void b() {
        t = false;
        executor.shutdown();
    }

    public void a(n_2 params, TradeActionTask listener) {
        // Acknowledges nothing and reports just the connection result.
        listener.dispatch(j());
    }

    public void c(h_2 params, PurchaseListener listener) {
        // Ignores the requested products and always returns an empty details list.
        listener.onQueryPurchasesResponse(j(), new ProductQueryResult(new ArrayList()));
    }

    public static Future f(Callable task, long timeoutMillis, Runnable onTimeout, Handler handler, ExecutorService executor) {
        Future future = executor.submit(task);
        handler.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                onTimeout.run();
            }
        }, timeoutMillis);
        return future;
    }

    public Handler g() {
        return handler;
    }

    public ExecutorService e() {
        return executor;
    }

    /** OK when connected, else SERVICE_DISCONNECTED. */
    public d j() {
        return new d(t ? 0 : -1);
    }

    public void s(int reason, int operation, d result) {
    }
}
