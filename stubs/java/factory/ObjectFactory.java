// Stand-in for dagger's Factory.
package factory;

public interface ObjectFactory {
    Object get();
}
