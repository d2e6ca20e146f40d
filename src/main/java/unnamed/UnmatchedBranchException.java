/*
 * Thrown by IconHookInstaller when a capability has no installer or label.
 */
package unnamed;

public final class UnmatchedBranchException extends RuntimeException {
}
