/*
 * Thrown by joinEntries when a capability's ordinal has no display label.
 */
package unnamed;

public final class UnknownCacheTypeException extends RuntimeException {
}
