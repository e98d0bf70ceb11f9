// Stands in for androidx.webkit's feature set holder.
package app.profile;

public final class FeatureSet {
}
