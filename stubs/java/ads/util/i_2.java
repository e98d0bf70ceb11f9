// Stands in for Play Billing's PendingPurchasesParams.
package ads.util;

public class i_2 {
    public i_2(int flags) {
    }
}
