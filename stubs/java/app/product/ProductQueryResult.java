// Stands in for Play Billing's QueryProductDetailsResult (details = the product details).
package app.product;

import java.util.List;

public class ProductQueryResult {
    public final List details;

    public ProductQueryResult(List details) {
        this.details = details;
    }
}
