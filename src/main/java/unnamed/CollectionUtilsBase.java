/*
 * Base class of CollectionUtils; it adds nothing of its own.
 */
package unnamed;

public abstract class CollectionUtilsBase {
}
