/*
 * LayerDrawable subtype over the given layers, adding no behavior.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class LayeredIconDrawable extends LayerDrawable {
  public LayeredIconDrawable(Drawable[] layers) {
    super(layers);
  }
}
