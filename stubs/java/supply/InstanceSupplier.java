// Stand-in for dagger's Provider.
package supply;

public interface InstanceSupplier {
    Object get();
}
