// Stands in for a Mobile Ads SDK loader config.
package app.factory;

public class LoaderConfig {
}
