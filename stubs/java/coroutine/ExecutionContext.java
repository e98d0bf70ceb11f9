// Stand-in for Kotlin's CoroutineContext (element lookup by key).
package coroutine;

public interface ExecutionContext {
    ContextElement get(Object key);
}
