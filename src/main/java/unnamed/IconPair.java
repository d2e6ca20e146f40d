/*
 * Immutable pairing of a Drawable and a Bitmap, both stored as passed.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class IconPair {
  public final Drawable drawable;

  public final Bitmap bitmap;

  public IconPair(Drawable drawable, Bitmap bitmap) {
    this.drawable = drawable;
    this.bitmap = bitmap;
  }
}
