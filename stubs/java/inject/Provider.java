// Stands in for javax.inject.Provider as the ads/datatransport code uses it.
package inject;

public interface Provider {
    Object get();
}
