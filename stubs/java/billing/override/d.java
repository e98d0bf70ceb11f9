// Stands in for Play Billing's BillingResult (a = response code).
package billing.override;

public class d extends s1.d {
    public d(int responseCode) {
        this.a = responseCode;
    }
}
