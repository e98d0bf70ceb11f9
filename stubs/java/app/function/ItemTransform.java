// Stand-in for Kotlin's Function1 (joinTo transform).
package app.function;

public interface ItemTransform {
    Object apply(Object item);
}
