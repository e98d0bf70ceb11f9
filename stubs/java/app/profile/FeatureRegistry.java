// Stands in for androidx.webkit's feature registry.
package app.profile;

public final class FeatureRegistry {
    public static final FeatureSet defaultSet = new FeatureSet();
}
