/*
 * Mutable holder for one SizedIntArrays reference, null until assigned.
 */
package unnamed;

public final class CacheHolder {
  public SizedIntArrays buffer;
}
