// Stands in for a Mobile Ads SDK mapped node type (AdUtils.toStock).
package app.scoring.api;

public interface Stock {
}
