// Stand-in for Kotlin's ReflectAddSuppressedMethod holder.
package reflection;

import java.lang.reflect.Method;

public final class SuppressedReflection {
    public static Method addSuppressed;
}
