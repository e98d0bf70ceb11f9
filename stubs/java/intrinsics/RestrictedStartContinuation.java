// Stand-in for Kotlin's createCoroutineFromSuspendFunction RestrictedContinuationImpl.
package intrinsics;

import continuation.BaseContinuation;
import coroutine.ContinuationHandle;

/**
 * Never runs the block, unlike Kotlin's.
 */
public final class RestrictedStartContinuation extends BaseContinuation {
    public RestrictedStartContinuation(ContinuationHandle completion) {
        super(completion);
    }
}
