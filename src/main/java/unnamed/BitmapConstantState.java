/*
 * Constant state for DarkIconDrawable. Each newDrawable call builds a fresh drawable over the same
 * bitmap, with its own paint. The Resources argument is ignored, and no configuration changes are
 * reported.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class BitmapConstantState extends Drawable.ConstantState {

    /**
     * Set by the DarkIconDrawable constructor right after creation; it must be non-null before
     * newDrawable runs, since the new drawable reads its size.
     */
    public Bitmap bitmap;

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final int getChangingConfigurations() {
        return 0;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable() {
        return new DarkIconDrawable(this.bitmap);
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable(Resources resources) {
        return new DarkIconDrawable(this.bitmap);
    }
}
