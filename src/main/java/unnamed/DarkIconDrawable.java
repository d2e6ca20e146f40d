/*
 * Draws a bitmap icon scaled into its bounds with its own paint. It ignores gray multiply-only
 * tints, so the icon keeps its own colours while other colour filters and alpha still apply. Its
 * constant state reproduces it over the same bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class DarkIconDrawable extends Drawable {

    public final BitmapConstantState constantState;

    public final Rect dstRect;

    public final Bitmap bitmap;

    public final Paint paint;

    public final Rect srcRect;

    public DarkIconDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Anti-aliasing and bitmap filtering smooth the scaling in draw.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Covers the whole bitmap, so draw always scales the full image into the bounds.
        this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.dstRect = new Rect();
        BitmapConstantState bitmapConstantState = new BitmapConstantState();
        bitmapConstantState.bitmap = bitmap;
        this.constantState = bitmapConstantState;
    }

    // Gray multiply-only tint in the 160..245 range, which this drawable ignores
    public static boolean isGrayTintFilter(ColorFilter colorFilter) {
        if (colorFilter instanceof LightingColorFilter) {
            LightingColorFilter lightingColorFilter = (LightingColorFilter) colorFilter;
            if (lightingColorFilter.getColorAdd() == 0) {
                int colorMultiply = lightingColorFilter.getColorMultiply();
                // Example: multiply 0xFFC8C8C8 has all three channels at 200, equal and inside
                // 160..245, so it matches; 0xFFC8C8C9 has unequal channels and does not.
                int red = (colorMultiply >>> 16) & 255;
                int green = (colorMultiply >>> 8) & 255;
                if (red == green && green == (colorMultiply & 255) && 160 <= red && red < 246) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        // Empty bounds draw nothing.
        if (getBounds().isEmpty()) {
            return;
        }
        ColorFilter colorFilter = getColorFilter();
        // A gray tint reported by getColorFilter is cleared from the paint before drawing.
        if (isGrayTintFilter(colorFilter)) {
            this.paint.setColorFilter(null);
        }
        this.dstRect.set(getBounds());
        canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.paint);
        this.paint.setColorFilter(colorFilter);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getAlpha() {
        return this.paint.getAlpha();
    }

    @Override // android.graphics.drawable.Drawable
    public final ColorFilter getColorFilter() {
        return this.paint.getColorFilter();
    }

    @Override // android.graphics.drawable.Drawable
    public final Drawable.ConstantState getConstantState() {
        return this.constantState;
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicHeight() {
        return this.bitmap.getHeight();
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicWidth() {
        return this.bitmap.getWidth();
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // Translucent, since icon bitmaps can have transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override // android.graphics.drawable.Drawable
    public final Drawable mutate() {
        // Returns this same instance; drawables made from the constant state each get their own
        // paint but share the bitmap.
        return this;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
        // Out-of-range alpha is clamped, e.g. 300 becomes 255; an unchanged value skips the
        // invalidate and redraw.
        int clamped = CompatUtils.clampChannel(alpha);
        if (this.paint.getAlpha() == clamped) {
            return;
        }
        this.paint.setAlpha(clamped);
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        // Gray tints are dropped without touching the paint or invalidating; any other filter,
        // null included, replaces the paint's filter.
        if (isGrayTintFilter(colorFilter)) {
            return;
        }
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
