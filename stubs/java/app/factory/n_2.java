// Stands in for Play Billing's AcknowledgePurchaseParams (i = purchase token).
package app.factory;

public class n_2 {
    public String i;

    public n_2(int kind, boolean flag) {
    }
}
