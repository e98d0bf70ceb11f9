/*
 * Single-method contract that converts one f node into a Stock.
 */
package app.scoring.api;

import com.google.android.gms.internal.ads.f;

public interface StockMapper {
    Stock toStock(f node);
}
