// Stands in for Play Billing's one-time purchase offer (c = its offer token).
package s1;

public class e_2 {
    public String c;
}
