// Stand-in for Kotlin's createCoroutineFromSuspendFunction ContinuationImpl.
package intrinsics;

import continuation.BaseContinuation;
import coroutine.ContinuationHandle;
import coroutine.ExecutionContext;

/**
 * Lacks Kotlin's invokeSuspend, so it never runs the block.
 */
public final class ContextStartContinuation extends BaseContinuation {
    private final ExecutionContext context;

    public ContextStartContinuation(ContinuationHandle completion, ExecutionContext context) {
        super(completion);
        this.context = context;
    }

    @Override
    public ExecutionContext getContext() {
        return context;
    }
}
