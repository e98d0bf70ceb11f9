// Stand-in for Kotlin's Function2 as a suspend lambda (receiver, continuation).
package functions;

public interface SuspendFunction {
    Object invoke(Object receiver, Object continuation);
}
