/*
 * One flat-colour region found by IconProcessor.findBlobs: its label id, pixel area, seed colour,
 * and how many of its pixels are visible and colourful.
 */
package unnamed;

public final class Blob {
  public int id;

  public int area;

  public int red;

  public int green;

  public int blue;

  public int visibleCount;

  public int colorfulCount;
}
