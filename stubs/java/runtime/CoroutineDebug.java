// Stand-in for Kotlin's TypeIntrinsics.beforeCheckcastToFunctionOfArity.
package runtime;

public final class CoroutineDebug {
    public static void checkArity(int arity, Object function) {
    }
}
