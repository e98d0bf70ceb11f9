// Stands in for Play Billing's QueryProductDetailsParams.Product.
package s1;

public class i_2 {
}
