// Stand-in for Kotlin's EmptyCoroutineContext.
package coroutine;

public final class EmptyExecutionContext implements ExecutionContext {
    public static final EmptyExecutionContext INSTANCE = new EmptyExecutionContext();

    @Override
    public ContextElement get(Object key) {
        return null;
    }
}
