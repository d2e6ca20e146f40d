/*
 * Finds Throwable's public addSuppressed(Throwable) once, when the class loads, and keeps it, or
 * null if it is absent, for closeSuppressed to call reflectively on older SDKs.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableCompat {
    public static final Method addSuppressedMethod;

    static {
        Method method2;
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        int i = 0;
        while (true) {
            // Running off the end of the array leaves method2 null, which marks the method as
            // unavailable.
            if (i >= length) {
                method2 = null;
                break;
            }
            method2 = methods[i];
            String name = method2.getName();
            if (name.equals("addSuppressed")) {
                Class<?>[] parameterTypes = method2.getParameterTypes();
                // Only the one-parameter overload whose parameter is exactly Throwable matches;
                // the break leaves method2 pointing at it.
                if ((parameterTypes.length == 1 ? parameterTypes[0] : null) == Throwable.class) {
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method2;
        int i2 = 0;
        while (true) {
            if (i2 >= length) {
                break;
            }
            Method method3 = methods[i2];
            String name2 = method3.getName();
            if (name2.equals("getSuppressed")) {
                break;
            }
            i2++;
        }
    }
}
