/*
 * Supplier whose get may throw a checked exception; ChartLoadTask hands one to runAsyncAction.
 */
package app.ui;

@FunctionalInterface
public interface ThrowingSupplier {

    Object get() throws Exception;
}
