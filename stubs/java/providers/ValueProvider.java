// Stand-in for Guava's Supplier.
package providers;

public interface ValueProvider {
}
