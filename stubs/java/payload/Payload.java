// Stands in for a Mobile Ads SDK payload.
package payload;

public class Payload {
}
