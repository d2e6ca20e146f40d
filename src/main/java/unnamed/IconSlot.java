/*
 * Mutable holder of an item together with integer x and y coordinates.
 */
package unnamed;

public final class IconSlot {
  public Blob item;

  public int x;

  public int y;
}
