// Stand-in for Play Billing's BillingResult (field a = response code).
package s1;

public class d {
    public int a;
}
