/*
 * Wraps a throwable as a failed result value. Equality and hash code come from the wrapped
 * throwable.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {

    public final Throwable throwable;

    public Failure(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Failure && this.throwable.equals(((Failure) other).throwable);
    }

    @Override
    public final int hashCode() {
        return this.throwable.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.throwable + ')';
    }
}
