/*
 * Mutable result of IconProcessor.findBlobs: the chosen blob, or null, with the image's visible
 * and colourful pixel counts.
 */
package unnamed;

public final class IconSlot {
  public Blob blob;

  public int visibleCount;

  public int colorfulCount;
}
