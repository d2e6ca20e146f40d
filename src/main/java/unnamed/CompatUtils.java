/*
 * Static helpers shared by the module: numeric clamping and rounding, null-aware equality,
 * wrapping a throwable as a Failure result, reflective lookups that yield null instead of
 * throwing, and closing a resource while attaching any close error to an existing cause.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class CompatUtils {
    /**
     * Example: -0.2 gives 0.0, 1.3 gives 1.0 and 0.4 is returned as is; NaN fails both comparisons
     * and comes back unchanged.
     */
    public static float clampUnit(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return value > 1.0f ? 1.0f : value;
    }

    /**
     * Keeps a colour channel or alpha in 0..255; for example -5 becomes 0 and 300 becomes 255.
     */
    public static int clampChannel(int value) {
        if (value < 0) {
            return 0;
        }
        return value > 255 ? 255 : value;
    }

    /**
     * Null equals only null; otherwise a's own equals decides.
     */
    public static boolean objectsEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static final Failure toFailure(Throwable e) {
        return new Failure(e);
    }

    /**
     * The public lookup comes first and also finds inherited public methods. Only if that fails is
     * a method declared on targetClass itself tried, made accessible and returned. Null means
     * neither lookup found a match.
     */
    public static Method findMethod(Class<?> targetClass, String name, Class<?>... parameterTypes) {
        Method method;
        try {
            method = targetClass.getMethod(name, parameterTypes);
        } catch (Throwable e) {
            method = null;
        }
        if (method == null) {
            Method declaredMethod;
            try {
                declaredMethod = targetClass.getDeclaredMethod(name, parameterTypes);
            } catch (Throwable e) {
                declaredMethod = null;
            }
            if (declaredMethod == null) {
                return null;
            }
            declaredMethod.setAccessible(true);
            return declaredMethod;
        }
        return method;
    }

    /**
     * Passing false to forName loads the class without running its static initializers; any
     * failure, including a missing class, gives null.
     */
    public static Class<?> loadClassOrNull(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * NaN is rejected because Math.round would silently return 0 for it; ties round up, so 2.5
     * gives 3 and -2.5 gives -2.
     */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }

    // Closes the closeable, attaching a close failure to the given cause instead of throwing it
    public static final void closeSuppressed(Closeable closeable, Throwable cause) throws IOException,
            IllegalAccessException, InvocationTargetException {
        if (closeable == null) {
            return;
        }
        // With no pending cause, an exception from close propagates to the caller as is.
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            // A throwable cannot suppress itself, so the case where close rethrew the cause is
            // skipped.
            if (cause != e) {
                Integer sdkVersion = SdkVersion.sdkVersion;
                // On a known SDK below 19 the reflected addSuppressed is used, and the close error
                // is dropped if that method was not found.
                if (sdkVersion != null && sdkVersion.intValue() < 19) {
                    Method method = ThrowableCompat.addSuppressedMethod;
                    if (method != null) {
                        method.invoke(cause, e);
                    }
                    return;
                }
                cause.addSuppressed(e);
            }
        }
    }
}
