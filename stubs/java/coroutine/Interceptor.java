// Stand-in for Kotlin's ContinuationInterceptor (its context key).
package coroutine;

public final class Interceptor {
    public static final Object KEY = new Object();
}
