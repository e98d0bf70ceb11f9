/*
 * Receives billing results and moves them onto BillingManager's main-thread handler, wrapping each
 * in an ActionRunnable whose first argument tells the two kinds of result apart.
 */
package app.billing;

import java.util.List;

import app.dispatch.ActionRunnable;
import app.product.ProductQueryResult;
import billing.override.d;

/** Routes async Play Billing callbacks onto BillingManager's main-thread handler. */
public final class PurchaseListener {
  public final BillingManager billing;

  public PurchaseListener(BillingManager billing) {
    this.billing = billing;
  }

  public void onQueryPurchasesResponse(d result, ProductQueryResult response) {
    BillingManager manager = billing;
    manager.runOnMainThread(new ActionRunnable(10, manager, result, response));
  }

  public void onPurchasesUpdated(d result, List purchases) {
    BillingManager manager = billing;
    manager.runOnMainThread(new ActionRunnable(9, manager, result, purchases));
  }
}
