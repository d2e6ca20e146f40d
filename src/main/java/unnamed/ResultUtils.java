/*
 * Reads a result value: a Failure yields its throwable, and any other value, Unit.INSTANCE
 * included, yields null.
 */
package unnamed;

import java.io.Serializable;

public abstract class ResultUtils implements Serializable {
    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).throwable;
        }
        return null;
    }
}
