// Stand-in for datatransport's BackendRegistry.
package registry;

public interface ServiceRegistry {
}
