// Stands in for Play Billing's QueryProductDetailsParams (a = product list).
package billing.override;

public class h_2 {
    public Object a;
}
