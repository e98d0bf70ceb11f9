// Stands in for the Mobile Ads SDK ad classification list.
package adrequest;

public class AdIdentifier {
}
