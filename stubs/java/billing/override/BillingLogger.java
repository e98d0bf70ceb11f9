// Stands in for the Play Billing logger's prepared results.
package billing.override;

public final class BillingLogger {
    public static final d overrideError = new d(6);
}
