// Stand-in for Play Billing's BillingClientStateListener (d = setup finished, j = disconnected).
package s1;

public interface c_2 {
    void d(d result);

    void j();
}
