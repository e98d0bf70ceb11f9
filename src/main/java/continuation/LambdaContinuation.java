/*
 * Continuation base for lambdas with a fixed arity; without a completion its toString prints its
 * first generic interface type.
 */
package continuation;

import coroutine.ContinuationHandle;

import runtime.ArityFunction;
import runtime.ReflectionSupport;

public abstract class LambdaContinuation extends InterceptedContinuation implements ArityFunction {
    public final int arity;

    public LambdaContinuation(int arity, ContinuationHandle completion) {
        super(completion);
        this.arity = arity;
    }

    @Override // ArityFunction
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        if (completion != null) {
            return super.toString();
        }
        ReflectionSupport.factory.getClass();
        String string = getClass().getGenericInterfaces()[0].toString();
        // 21 is the length of "kotlin.jvm.functions.", so "kotlin.jvm.functions.Function2<...>"
        // prints as "Function2<...>".
        return string.startsWith("kotlin.jvm.functions.") ? string.substring(21) : string;
    }
}
