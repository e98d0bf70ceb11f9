// Stands in for a Mobile Ads SDK type descriptor.
package types;

public final class TypeInfo {
}
