// Stand-in for Kotlin's Reflection holder (its factory).
package runtime;

public final class ReflectionSupport {
    public static final Object factory = new Object();
}
