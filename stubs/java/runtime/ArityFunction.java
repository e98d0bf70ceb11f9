// Stand-in for Kotlin's FunctionBase (arity).
package runtime;

public interface ArityFunction {
    int getArity();
}
