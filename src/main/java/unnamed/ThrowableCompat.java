/*
 * Finds Throwable's public addSuppressed(Throwable) once, when the class loads, and keeps it, or
 * null if it is absent, for closeSuppressed to call reflectively on older SDKs.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableCompat {
    public static final Method addSuppressedMethod;

    static {
        Method method;
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        int i = 0;
        while (true) {
            // Running off the end of the array leaves method null, which marks the method as
            // unavailable.
            if (i >= length) {
                method = null;
                break;
            }
            method = methods[i];
            String name = method.getName();
            if (name.equals("addSuppressed")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                // Only the one-parameter overload whose parameter is exactly Throwable matches;
                // the break leaves method pointing at it.
                if ((parameterTypes.length == 1 ? parameterTypes[0] : null) == Throwable.class) {
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method;
        int j = 0;
        while (true) {
            if (j >= length) {
                break;
            }
            Method candidate = methods[j];
            String candidateName = candidate.getName();
            if (candidateName.equals("getSuppressed")) {
                break;
            }
            j++;
        }
    }
}
