/*
 * Turns app icons into processed drawables. It renders each icon to pixel arrays, finds a large
 * flat background panel with a flood fill, strips that panel and lifts dark or gray tones. Both
 * entry points share one pipeline: wrap the drawable, render a 64-pixel probe whose region or
 * Decision gates a 192-pixel render, then rewrite the large pixels in place with findBlobs,
 * recolorBlob and remapColor. buildLayeredIcon places the result over a supplied GradientDrawable
 * and falls back to that gradient, while buildMaskedIcon wraps it in a DarkIconDrawable or returns
 * null. The pixels, labels and queue arrays carry state between helpers, so findBlobs must run
 * before recolorBlob on the same arrays.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import java.lang.invoke.VarHandle;
import java.util.Arrays;

public final class IconProcessor {

    public static final IconProcessor INSTANCE = new IconProcessor();

    /**
     * Maps a luma value 0..255 onto 225..255; remapColor uses it for near-gray pixels when the
     * monochrome flag is set, and keeps the pixel whenever the entry is not above its luma.
     */
    public static final int[] monochromeLut = new int[256];

    /**
     * Lifts luma values below 220 four fifths of the way toward 220 and leaves 220..255 unchanged;
     * remapColor uses it for near-gray pixels when the monochrome flag is clear.
     */
    public static final int[] brightenLut = new int[256];

    /**
     * Multiplier per maximum channel value: 1 for zero and for values at or above half of 255,
     * above 1 for the dark values in between; remapColor scales all three channels of a colored
     * pixel by it.
     */
    public static final float[] gammaLut = new float[256];

    /**
     * State set applied while rendering so stateful drawables draw in their enabled look;
     * renderToBitmap restores the drawable's own state afterwards.
     */
    public static final int[] enabledState;

    /**
     * Source of 64 by 64 scratch arrays for the probe renders; when get() yields null the callers
     * allocate a fresh SizedIntArrays of that size instead.
     */
    public static final BufferHolder bufferPool = new BufferHolder();

    static {

        for (int j = 0 ; j < 256 ; j++) {
            // Example: j = 100 gives 225 + 3000 / 255, about 236.8 before rounding; j = 0 gives
            // 225 and j = 255 gives 255.
            monochromeLut[j] = CompatUtils.clampChannel(CompatUtils.roundToInt(225.0f + j * 30.0f / 255.0f));
        }

        for (int j = 0; j < 256; j++) {
            float v = (float) j;
            // Example: j = 0 gives 220 * 0.8 = 176, j = 100 gives 100 + 120 * 0.8 = 196, and j =
            // 230 stays 230.
            brightenLut[j] = v >= 220.0f ? j : CompatUtils.clampChannel(CompatUtils.roundToInt(v + (220.0f - v) * 0.8f));
        }

        for (int j = 0; j < 256; j++) {
            float f = j / 255.0f;
            // Example: j = 51 gives f = 0.2, so (0.6 * 0.6 * 0.85 + 0.2) / 0.2 = 0.506 / 0.2 =
            // 2.53; as f nears 0.5 the added term shrinks and the multiplier falls toward 1.
            gammaLut[j] = f != 0.0f && f < 0.5f
                    ? ((0.8f - f) * CompatUtils.clampUnit((0.5f - f) / 0.5f) * 0.85f + f) / f
                    : 1.0f;
        }

        enabledState = new int[] { android.R.attr.state_enabled };
    }

    /**
     * Labels 4-connected regions whose pixels stay within 18 per channel of their seed. The
     * IconSlot holds the largest region passing the panel tests (blob, or null), the count of
     * pixels with alpha at least 16 (visibleCount), and of those with chroma at least 40
     * (colorfulCount, left 0 when bit 0x80 is set). pixels, labels and queue must each hold w * h
     * entries. Afterwards labels holds region ids, 0 for pixels never reached.
     */
    public static IconSlot findBlobs(IconProcessor instance, int[] pixels, int[] labels, int[] queue, int w, int h,
            int flags) {
        Blob result = null;
        // 0x20: skip low-chroma seeds, 0x40: larger required margin outside the blob, 0x80: skip counting colorful pixels
        boolean rejectMonochrome = (flags & 0x20) != 0;
        float foregroundMargin = (flags & 0x40) != 0 ? 0.015f : 0.005f;
        boolean countColorful = (flags & 0x80) == 0;
        int n = w * h;
        // Zero means unlabeled and ids start at 1, so stale ids from a previous call would
        // otherwise block pixels from seeding or joining a region.
        Arrays.fill(labels, 0, n, 0);
        int visible = 0;
        int colorful = 0;
        if (countColorful) {
            for (int i = 0; i < n; i++) {
                int pixel = pixels[i];
                if ((pixel >>> 24) >= 16) {
                    visible++;
                    if (chroma(pixel >>> 16 & 255, pixel >>> 8 & 255, pixel & 255) >= 40) {
                        colorful++;
                    }
                }
            }
        } else {
            for (int i = 0; i < n; i++) {
                if ((pixels[i] >>> 24) >= 16) {
                    visible++;
                }
            }
        }
        // Example for a 64 by 64 probe (n = 4096): the region needs 1024 pixels, 819 with alpha at
        // least 96, a 35 by 35 box, and 20 visible pixels outside it (61 when bit 0x40 is set).
        int minArea = CompatUtils.roundToInt(n * 0.25f);
        int minStrong = CompatUtils.roundToInt(n * 0.2f);
        int minWidth = CompatUtils.roundToInt(w * 0.55f);
        int minHeight = CompatUtils.roundToInt(h * 0.55f);
        int minForeground = Math.max(1, CompatUtils.roundToInt(n * foregroundMargin));
        int nextId = 0;
        for (int i = 0; i < n; i++) {
            // Only unlabeled pixels with alpha at least 8 can seed; a skipped seed keeps label 0
            // and can still be absorbed by a later region.
            if (labels[i] == 0 && (pixels[i] >>> 24) >= 8) {
                if (rejectMonochrome) {
                    int r = pixels[i] >>> 16 & 255;
                    int g = pixels[i] >>> 8 & 255;
                    int b = pixels[i] & 255;
                    int monochromeDiff = chroma(r, g, b);
                    // Seeds survive only if strongly colored (chroma 70 or more) or near-gray
                    // (chroma 32 or less) with luma at least 160; mid-chroma and dark gray seeds
                    // are skipped.
                    if (monochromeDiff < 70 && (monochromeDiff > 32 || luma(r, g, b) < 160)) {
                        continue;
                    }
                }
                // Every candidate is compared with the seed color, not its neighbor, so a slow
                // gradient cannot pull the region beyond 18 per channel from the seed.
                int refR = pixels[i] >>> 16 & 255;
                int refG = pixels[i] >>> 8 & 255;
                int refB = pixels[i] & 255;
                int id = ++nextId;
                int head = 0;
                int tail = 1;
                queue[0] = i;
                labels[i] = id;
                int edges = 0;
                int area = 0;
                int visibleArea = 0;
                int strongArea = 0;
                int left = w;
                int top = h;
                int right = 0;
                int bottom = 0;
                // Breadth-first fill: a pixel is labeled when enqueued, so each pixel enters the
                // queue once and tail never exceeds w * h.
                while (head < tail) {
                    int current = queue[head++];
                    int alpha = pixels[current] >>> 24;
                    area++;
                    if (alpha >= 16) {
                        visibleArea++;
                    }
                    if (alpha >= 96) {
                        strongArea++;
                    }
                    int x = current % w;
                    int y = current / w;
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                    // edges collects one bit per image side the region touches: left 1, right 2,
                    // top 4, bottom 8.
                    if (x == 0) {
                        edges |= 1;
                    }
                    if (x == w - 1) {
                        edges |= 2;
                    }
                    if (y == 0) {
                        edges |= 4;
                    }
                    if (y == h - 1) {
                        edges |= 8;
                    }
                    if (x > 0) {
                        int next = current - 1;
                        if (labels[next] == 0 && isSimilarColor(pixels[next], refR, refG, refB)) {
                            labels[next] = id;
                            queue[tail++] = next;
                        }
                    }
                    if (x < w - 1) {
                        int next = current + 1;
                        if (labels[next] == 0 && isSimilarColor(pixels[next], refR, refG, refB)) {
                            labels[next] = id;
                            queue[tail++] = next;
                        }
                    }
                    if (y > 0) {
                        int next = current - w;
                        if (labels[next] == 0 && isSimilarColor(pixels[next], refR, refG, refB)) {
                            labels[next] = id;
                            queue[tail++] = next;
                        }
                    }
                    if (y < h - 1) {
                        int next = current + w;
                        if (labels[next] == 0 && isSimilarColor(pixels[next], refR, refG, refB)) {
                            labels[next] = id;
                            queue[tail++] = next;
                        }
                    }
                }
                int blobWidth = right - left + 1;
                int blobHeight = bottom - top + 1;
                // The region must be large, mostly opaque, wide and tall, and must leave enough
                // visible pixels outside it to count as foreground.
                if (area >= minArea && strongArea >= minStrong && blobWidth >= minWidth && blobHeight >= minHeight && visible - visibleArea >= minForeground) {
                    // Centered means the box midpoint lies within 15 percent of the image size
                    // from the image midpoint; for w = 64 the allowance is 9.6 pixels.
                    boolean centeredX = Math.abs(((left + right) * 0.5f) - ((w - 1) * 0.5f)) <= w * 0.15f;
                    boolean centeredY = Math.abs(((top + bottom) * 0.5f) - ((h - 1) * 0.5f)) <= h * 0.15f;
                    if (centeredX && centeredY) {
                        // Regions touching three or four sides skip this test; others must cover
                        // four sample lines inset 15 percent inside their box, which rejects thin
                        // or hollow shapes.
                        if (Integer.bitCount(edges) < 3) {
                            int insetX = Math.max(1, CompatUtils.roundToInt(blobWidth * 0.15f));
                            int insetY = Math.max(1, CompatUtils.roundToInt(blobHeight * 0.15f));
                            int sampleLeft = left + insetX;
                            int sampleRight = right - insetX;
                            int sampleTop = top + insetY;
                            int sampleBottom = bottom - insetY;
                            float occupancy = 0.0f;
                            if (sampleLeft <= sampleRight && sampleTop <= sampleBottom) {
                                // Each sample line skips step pixels at both ends; example: a
                                // 60-pixel wide box has inset 9, a span of 42 and step 8, so
                                // columns left+17 through right-17 are checked.
                                int step = Math.max(1, CompatUtils.roundToInt((sampleRight - sampleLeft + 1) * 0.2f));
                                int stepY = Math.max(1, CompatUtils.roundToInt((sampleBottom - sampleTop + 1) * 0.2f));
                                int sampled = 0;
                                int matched = 0;
                                for (int x = sampleLeft + step; x <= sampleRight - step; x++) {
                                    sampled += 2;
                                    if (labels[sampleTop * w + x] == id) {
                                        matched++;
                                    }
                                    if (labels[sampleBottom * w + x] == id) {
                                        matched++;
                                    }
                                }
                                for (int y = sampleTop + stepY; y <= sampleBottom - stepY; y++) {
                                    sampled += 2;
                                    if (labels[y * w + sampleLeft] == id) {
                                        matched++;
                                    }
                                    if (labels[y * w + sampleRight] == id) {
                                        matched++;
                                    }
                                }
                                if (sampled != 0) {
                                    occupancy = (float) matched / (float) sampled;
                                }
                            }
                            // At least 70 percent of sampled points must carry this region's id;
                            // when the box is too small to sample, occupancy stays 0 and the
                            // region is rejected.
                            if (occupancy < 0.7f) {
                                continue;
                            }
                        }
                        long sumL = 0L;
                        long sumSqL = 0L;
                        // queue[0..tail) holds exactly this region's pixels, because the queue
                        // restarts at index 0 for each seed.
                        for (int j = 0; j < tail; j++) {
                            int pixel = pixels[queue[j]];
                            long l = luma(pixel >>> 16 & 255, pixel >>> 8 & 255, pixel & 255);
                            sumL += l;
                            sumSqL += l * l;
                        }
                        float meanL = (float) sumL / area;
                        // Mean of squares minus squared mean; float rounding can make it slightly
                        // negative, hence the clamp before the square root.
                        float variance = (float) sumSqL / area - meanL * meanL;
                        if (variance < 0.0f) {
                            variance = 0.0f;
                        }
                        if ((float) Math.sqrt(variance) > 18.0f) {
                            continue;
                        }
                        // The strict comparison keeps the earlier region on ties; the colorful
                        // count is computed only for a new best.
                        if (result == null || area > result.area) {
                            int colorCount = 0;
                            for (int j = 0; j < tail; j++) {
                                int pixel = pixels[queue[j]];
                                if ((pixel >>> 24) >= 16 && chroma(pixel >>> 16 & 255, pixel >>> 8 & 255, pixel & 255) >= 40) {
                                    colorCount++;
                                }
                            }
                            Blob candidate = new Blob();
                            candidate.id = id;
                            candidate.area = area;
                            candidate.red = refR;
                            candidate.green = refG;
                            candidate.blue = refB;
                            candidate.visibleCount = visibleArea;
                            candidate.colorfulCount = colorCount;
                            result = candidate;
                            // The fence orders the writes to candidate's fields before the stores
                            // that follow it.
                            VarHandle.storeStoreFence();
                        }
                    }
                }
            }
        }
        IconSlot holder = new IconSlot();
        holder.blob = result;
        holder.visibleCount = visible;
        holder.colorfulCount = colorful;
        VarHandle.storeStoreFence();
        return holder;
    }

    /**
     * Lightens one ARGB pixel and keeps its alpha. Pixels with alpha below 16 pass through.
     * Near-gray pixels become a gray at the looked-up luma. Colored pixels with a maximum channel
     * below 128 are scaled up by gammaLut.
     */
    public static int remapColor(int color, boolean monochrome) {
        int alpha = color >>> 24;
        if (alpha < 16) {
            return color;
        }
        int r = color >>> 16 & 255;
        int g = color >>> 8 & 255;
        int b = color & 255;
        int channelDiff = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
        // Near-gray example: (100,100,100) has luma 100 and becomes gray about 237 when monochrome
        // is set, or 196 otherwise; any slight tint is dropped.
        if (channelDiff <= 20) {
            int l = luma(r, g, b);
            int mapped = monochrome ? monochromeLut[l] : brightenLut[l];
            // A pixel is only ever replaced by a brighter gray; table entries at or below its luma
            // leave it untouched.
            return mapped <= l ? color : (alpha << 24) | (mapped << 16) | (mapped << 8) | mapped;
        }
        // Colored example: (51,10,30) has maximum 51 and multiplier 2.53, so it becomes about
        // (129,25,76) with channel ratios kept.
        int maxChannel = Math.max(r, Math.max(g, b));
        float multiplier = gammaLut[maxChannel];
        if (multiplier <= 1.0f) {
            return color;
        }
        int nr = CompatUtils.clampChannel(CompatUtils.roundToInt(r * multiplier));
        int ng = CompatUtils.clampChannel(CompatUtils.roundToInt(g * multiplier));
        int nb = CompatUtils.clampChannel(CompatUtils.roundToInt(b * multiplier));
        return (alpha << 24) | (nr << 16) | (ng << 8) | nb;
    }

    /**
     * Integer luma with weights 0.299, 0.587 and 0.114, truncated; (255,0,0) gives 76 and white
     * gives 255.
     */
    public static int luma(int r, int g, int b) {
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    public static int chroma(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return max - min;
    }

    /**
     * True when the pixel has alpha at least 8 and each RGB channel lies within 18 of (r, g, b).
     */
    public static boolean isSimilarColor(int pixel, int r, int g, int b) {
        if ((pixel >>> 24) < 8) {
            return false;
        } else {
            int dr = Math.abs((pixel >>> 16 & 255) - r);
            int dg = Math.abs((pixel >>> 8 & 255) - g);
            int db = Math.abs((pixel & 255) - b);
            return dr <= 18 && dg <= 18 && db <= 18;
        }
    }

    /**
     * Prepares a drawable that can be rendered without altering the caller's instance. The Bitmap
     * it was made from is paired with it, for the caller to recycle; null means none was created.
     * Returns null only on the hardware path, when copying fails.
     */
    public static IconPair wrapDrawable(Drawable drawable) {
        // Hardware bitmaps do not allow reading pixels, so they are copied into an immutable
        // ARGB_8888 bitmap first.
        if (drawable instanceof BitmapDrawable bitmapDrawable && (bitmapDrawable.getBitmap().getConfig() == Bitmap.Config.HARDWARE)) {
            Object bitmapResult;
            try {
                bitmapResult = bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            } catch (Throwable e) {
                bitmapResult = CompatUtils.toFailure(e);
            }
            Throwable copyErr = ResultUtils.exceptionOrNull(bitmapResult);
            if (copyErr != null) {
                LogUtils.warnOnce("icon:prepare:hardware-copy", "复制硬件位图失败，跳过处理", copyErr);
                return null;
            } else {
                Bitmap bitmap = (Bitmap) (bitmapResult instanceof Failure ? null : bitmapResult);
                if (bitmap == null) {
                    return null;
                } else {
                    return new IconPair(new BitmapDrawable(null, bitmap), bitmap);
                }
            }
        } else {
            Object mutatedResult;
            try {
                // A fresh drawable from the constant state, then mutate(), lets renderToBitmap
                // change bounds, state and color filter without affecting other users of the
                // shared state.
                Drawable.ConstantState constantState = drawable.getConstantState();
                if (constantState != null) {
                    Drawable copy = constantState.newDrawable();
                    mutatedResult = copy != null ? copy.mutate() : null;
                } else {
                    mutatedResult = null;
                }
            } catch (Throwable e) {
                mutatedResult = CompatUtils.toFailure(e);
            }

            // fall back to the original drawable when no mutable copy is available
            Drawable mutated = (Drawable) (mutatedResult instanceof Failure ? null : mutatedResult);
            // When the caller's own drawable is used, renderToBitmap still restores its bounds,
            // state and filter after drawing.
            Drawable working = mutated != null ? mutated : drawable;
            return new IconPair(working, null);
        }
    }

    /**
     * Draws pair.drawable into a new s by s ARGB_8888 bitmap, with bounds set to fill it, no color
     * filter and the enabled state. Returns null when creation or drawing fails; after a draw
     * attempt, bounds, state and filter are restored either way.
     */
    public static Bitmap renderToBitmap(IconPair pair, int s) {
        Drawable drawable = pair.drawable;
        Object bitmapResult;
        try {
            bitmapResult = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            bitmapResult = CompatUtils.toFailure(e);
        }
        Throwable createErr = ResultUtils.exceptionOrNull(bitmapResult);
        if (createErr != null) {
            LogUtils.warnOnce("icon:render:bitmap", "创建图标渲染位图失败，跳过处理", createErr);
        }

        Bitmap bitmap = (Bitmap) (bitmapResult instanceof Failure ? null : bitmapResult);
        if (bitmap == null) {
            return null;
        } else {
            // The bounds are copied into a new Rect because getBounds may return the drawable's
            // own Rect, which setBounds would overwrite.
            Rect bounds = new Rect(drawable.getBounds());
            int[] state = drawable.getState();
            ColorFilter filter = drawable.getColorFilter();

            Throwable drawErr = null;
            try {
                // Clearing the filter makes the pixel analysis see the drawable's own colors
                // rather than a tint set by the caller.
                drawable.setColorFilter(null);
                drawable.setState(enabledState);
                drawable.setBounds(0, 0, s, s);
                Canvas canvas = new Canvas(bitmap);
                drawable.draw(canvas);
            } catch (Throwable e) {
                drawErr = e;
            }

            // On failure the bitmap is recycled and null returned; the finally block restores the
            // drawable even if logging or recycling throws.
            if (drawErr != null) {
                try {
                    LogUtils.warnOnce("icon:render:draw", "绘制图标图层失败，跳过处理", drawErr);
                    bitmap.recycle();
                } finally {
                    drawable.setBounds(bounds);
                    drawable.setState(state);
                    drawable.setColorFilter(filter);
                }
                return null;
            } else {
                drawable.setBounds(bounds);
                drawable.setState(state);
                drawable.setColorFilter(filter);
                return bitmap;
            }
        }
    }

    /**
     * Uses the labels left by findBlobs to de-blend the pixels just outside a region. Region
     * pixels are relabeled 0, pixels at distance 1 or 2 get that distance, and all others get -1.
     * Ring pixels lying between the region color and a contrasting nearby color are then
     * rewritten. Returns whether any pixel changed; queue needs room for n entries, and labels
     * keeps this labeling for the caller.
     */
    public static boolean recolorBlob(int[] pixels, int[] labels, int[] queue, Blob blob, int w, int h, int n) {
        boolean changed = false;
        int qt = 0;
        for (int i = 0; i < n; i++) {
            if (labels[i] == blob.id) {
                labels[i] = 0;
                queue[qt++] = i;
            } else {
                labels[i] = -1;
            }
        }
        // Breadth-first from all region pixels at once; only depths 0 and 1 expand, so a pixel two
        // columns left of the region edge gets 2 and farther pixels stay -1.
        int head = 0;
        while (head < qt) {
            int current = queue[head++];
            int depth = labels[current];
            if (depth < 2) {
                int x = current % w;
                int y = current / w;
                int next = depth + 1;
                if (x > 0) {
                    int ni = current - 1;
                    if (labels[ni] == -1) {
                        labels[ni] = next;
                        queue[qt++] = ni;
                    }
                }
                if (x < w - 1) {
                    int ni = current + 1;
                    if (labels[ni] == -1) {
                        labels[ni] = next;
                        queue[qt++] = ni;
                    }
                }
                if (y > 0) {
                    int ni = current - w;
                    if (labels[ni] == -1) {
                        labels[ni] = next;
                        queue[qt++] = ni;
                    }
                }
                if (y < h - 1) {
                    int ni = current + w;
                    if (labels[ni] == -1) {
                        labels[ni] = next;
                        queue[qt++] = ni;
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            int depth = labels[i];
            if (depth >= 1 && depth < 3) {
                int pixel = pixels[i];
                int alpha = pixel >>> 24;
                if (alpha >= 16) {
                    int r = pixel >>> 16 & 255;
                    int g = pixel >>> 8 & 255;
                    int b = pixel & 255;
                    int x = i % w;
                    int y = i / w;
                    int y0 = Math.max(0, y - 3);
                    int y1 = Math.min(h - 1, y + 3);
                    int x0 = Math.max(0, x - 3);
                    int x1 = Math.min(w - 1, x + 3);
                    int bestDist = 0;
                    int bestR = 0;
                    int bestG = 0;
                    int bestB = 0;

                    // Scans a 7 by 7 window, clipped at the image edges, over non-region pixels
                    // with alpha at least 16, ring pixels included. Rewritten ring pixels are read
                    // with their new values. The color farthest in squared RGB distance from the
                    // region's seed color is kept.
                    for (int yy = y0; yy <= y1; yy++) {
                        int row = yy * w;
                        for (int xx = x0; xx <= x1; xx++) {
                            int ni = row + xx;
                            if (ni != i && labels[ni] != 0) {
                                int neighbor = pixels[ni];
                                if ((neighbor >>> 24) < 16) continue;

                                int nr = neighbor >>> 16 & 255;
                                int ng = neighbor >>> 8 & 255;
                                int nb = neighbor & 255;
                                int distance = (nr - blob.red) * (nr - blob.red)
                                        + (ng - blob.green) * (ng - blob.green)
                                        + (nb - blob.blue) * (nb - blob.blue);

                                if (distance > bestDist) {
                                    bestDist = distance;
                                    bestR = nr;
                                    bestG = ng;
                                    bestB = nb;
                                }
                            }
                        }
                    }

                    // 2500 is a squared distance: the farthest neighbor must lie at least 50 from
                    // the seed color in RGB space, otherwise the pixel is left alone.
                    if (bestDist >= 2500) {
                        // The pixel's offset from the seed color is projected onto the
                        // seed-to-neighbor vector; seed white, neighbor black and pixel
                        // (128,128,128) give 97155 / 195075 = 0.498, so an opaque pixel becomes
                        // black at alpha about 127.
                        int distToBlobX = (r - blob.red) * (bestR - blob.red)
                                + (g - blob.green) * (bestG - blob.green)
                                + (b - blob.blue) * (bestB - blob.blue);
                        int distBlobTarget = (bestR - blob.red) * (bestR - blob.red)
                                + (bestG - blob.green) * (bestG - blob.green)
                                + (bestB - blob.blue) * (bestB - blob.blue);

                        if (distBlobTarget != 0) {
                            float projection = CompatUtils.clampUnit((float) distToBlobX / distBlobTarget);
                            // A projection of 0.92 or more leaves the pixel as is; smaller ones
                            // turn it into the neighbor color with alpha scaled by the projection,
                            // or into 0 when that alpha drops below 16.
                            if (!(projection >= 0.92f)) {
                                int scaledAlpha = CompatUtils.clampChannel(CompatUtils.roundToInt(alpha * projection));
                                int finalColor;
                                if (scaledAlpha < 16) {
                                    finalColor = 0;
                                } else {
                                    finalColor = (scaledAlpha << 24) | (bestR << 16) | (bestG << 8) | bestB;
                                }
                                if (finalColor != pixel) {
                                    pixels[i] = finalColor;
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    public final Decision analyzeBitmap(Bitmap bitmap) {
        // Decides from a probe render whether an icon has a removable panel and how to recolor it.
        // With a panel region the Decision gets true and a 3 percent colorful test over visible
        // pixels outside the panel. Without one, a dark-leaning icon without a dark border gets
        // false and the same test over all visible pixels. Otherwise the result is null. w * h
        // must fit the pool arrays.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int n = w * h;
        SizedIntArrays sizedArrays = bufferPool.get();
        // A fresh set holds 64 * 64 entries, enough only for probe-sized bitmaps.
        if (sizedArrays == null) { sizedArrays = new SizedIntArrays(64 * 64); }
        int[] pixels = sizedArrays.pixels;
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Flags 96 set bits 0x20 and 0x40: only bright-gray or strongly colored seeds count, and
        // 1.5 percent of the image must stay visible outside the region.
        IconSlot holder = findBlobs(this, pixels, sizedArrays.labels, sizedArrays.queue, w, h, 96);
        int colorful = holder.colorfulCount;
        int visible = holder.visibleCount;
        Blob blob = holder.blob;
        if (blob == null) {
            // Example for 64 by 64: border 2 and interior 60 * 60 = 3600, so the border band holds
            // 496 pixels.
            int border = Math.max(1, Math.min(w, h) / 32);
            int interior = Math.max(0, w - 2 * border) * Math.max(0, h - 2 * border);
            int borderArea = Math.max(1, n - interior);
            int edgeVisible = 0;
            int edgeMonochrome = 0;
            for (int y = 0; y < h; y++) {
                boolean isBorderRow = y < border || y >= h - border;
                for (int x = 0; x < w; x++) {
                    if (isBorderRow || x < border || x >= w - border) {
                        int pixel = pixels[y * w + x];
                        if ((pixel >>> 24) >= 16) {
                            edgeVisible++;
                            int r = pixel >>> 16 & 255;
                            int g = pixel >>> 8 & 255;
                            int b = pixel & 255;
                            if (chroma(r, g, b) <= 20 && luma(r, g, b) <= 70) {
                                edgeMonochrome++;
                            }
                        }
                    }
                }
            }
            // The border counts as dark when at least 10 percent of the band is visible (50 of
            // 496) and at least half of those are near-gray with luma 70 or less.
            boolean borderDark = (float) edgeVisible >= borderArea * 0.1f && (float) edgeMonochrome >= (float) edgeVisible * 0.5f;
            if (!borderDark && visible != 0) {
                float visibleF = visible;
                // Icons covering more than 85 percent of the image, or with no visible pixels, get
                // no decision in this branch.
                if (!(visibleF / n > 0.85f)) {
                    int darkCount = 0;
                    for (int ix = 0; ix < n; ix++) {
                        int pixel = pixels[ix];
                        if ((pixel >>> 24) >= 16 && luma(pixel >>> 16 & 255, pixel >>> 8 & 255, pixel & 255) <= 110) {
                            darkCount++;
                        }
                    }
                    // At least 20 percent of visible pixels must have luma 110 or less; with 2000
                    // visible pixels that means 400 dark ones.
                    if (!(darkCount / visibleF < 0.2f)) {
                        return new Decision(false, colorful <= visibleF * 0.03f);
                    }
                }
            }
            return null;
        } else {
            int backgroundPixels = visible - blob.visibleCount;
            if (backgroundPixels == 0) {
                return null;
            } else {
                // Only pixels outside the panel are judged; 500 background pixels allow at most 15
                // colorful ones.
                boolean monochrome = colorful - blob.colorfulCount <= backgroundPixels * 0.03f;
                return new Decision(true, monochrome);
            }
        }
    }

    /**
     * Rewrites the large render in place according to decision, using sizedArrays as pixels,
     * labels and queue (each needing w * h entries). It optionally removes the panel, then remaps
     * every visible pixel. Returns the same, necessarily mutable bitmap when something changed and
     * enough pixels remain. Otherwise returns null without writing back.
     */
    public final Bitmap applyPixelAdjustments(Bitmap bitmap, Decision decision, SizedIntArrays sizedArrays) {
        int[] queue = sizedArrays.queue;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int n = w * h;
        int[] pixels = sizedArrays.pixels;
        int[] labels = sizedArrays.labels;
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean changed = false;
        if (decision.removePanel) {
            // Flags 224 add bit 0x80 to the probe's flags, skipping the colorful count; if the
            // large render shows no panel region, processing stops with null even though the probe
            // found one.
            IconSlot targetHolder = findBlobs(this, pixels, labels, queue, w, h, 224);
            Blob targetBlob = targetHolder.blob;
            if (targetBlob == null) {
                return null;
            }

            if (recolorBlob(pixels, labels, queue, targetBlob, w, h, n)) {
                changed = true;
            }

            // After recolorBlob the panel region is labeled 0, so this clears exactly the panel
            // pixels to transparent.
            for (int j = 0; j < n; j++) {
                if (labels[j] == 0) {
                    pixels[j] = 0;
                    changed = true;
                }
            }
        }

        int processed = 0;
        for (int j = 0; j < n; j++) {
            int p = pixels[j];
            if ((p >>> 24) >= 16) {
                processed++;
                int remapped = remapColor(p, decision.monochrome);
                if (remapped != p) {
                    pixels[j] = remapped;
                    changed = true;
                }
            }
        }

        if (changed) {
            // Example for 192 by 192: n = 36864, so about 369 visible pixels must have been
            // processed.
            int minChange = Math.max(1, CompatUtils.roundToInt(n * 0.01f));
            if (processed >= minChange) {
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                return bitmap;
            }
        }

        return null;
    }

    /**
     * Places the overlay's non-panel content over gradientDrawable. A 64-pixel probe must first
     * show a panel region. The 192-pixel render then has that panel removed, its edges de-blended
     * and its colors remapped. Each early exit returns gradientDrawable alone; exceptions from the
     * large stage propagate after the render is recycled. cacheHolder.buffer is reused and grown,
     * so calls sharing one holder must not overlap.
     */
    public final Drawable buildLayeredIcon(
            Drawable overlay,
            GradientDrawable gradientDrawable,
            CacheHolder cacheHolder
    ) {
        IconPair pair = wrapDrawable( overlay );
        if (pair != null) {
            try {
                Bitmap smallBmp = renderToBitmap( pair, 64 );
                if (smallBmp != null) {
                    Blob smallBlob;
                    try {
                        // The probe uses the pool arrays; smallBmp is recycled in the finally
                        // whether or not findBlobs succeeds.
                        SizedIntArrays sizedArrays = bufferPool.get();
                        if (sizedArrays == null) {
                            sizedArrays = new SizedIntArrays(64 * 64);
                        }

                        int w = smallBmp.getWidth();
                        int h = smallBmp.getHeight();
                        int[] pixels = sizedArrays.pixels;
                        smallBmp.getPixels( pixels, 0, w, 0, 0, w, h);
                        // Flags 128 set only bit 0x80, so any seed with alpha at least 8 may start
                        // a region, and 0.5 percent of the image must stay visible outside it.
                        IconSlot slot = findBlobs(this, pixels, sizedArrays.labels, sizedArrays.queue, w, h, 128);
                        smallBlob = slot.blob;
                    } finally {
                        smallBmp.recycle();
                    }

                    if (smallBlob != null) {
                        Bitmap largeBmp = renderToBitmap( pair, 192 );
                        if (largeBmp != null) {
                            try {
                                int w = largeBmp.getWidth();
                                int h = largeBmp.getHeight();
                                int n = w * h;

                                // The large buffer lives in cacheHolder and is replaced only when
                                // it holds fewer than n entries, here 36864.
                                SizedIntArrays sizedArrays = cacheHolder.buffer;
                                if (sizedArrays == null || sizedArrays.size < n) {
                                    sizedArrays = new SizedIntArrays(n);
                                    cacheHolder.buffer = sizedArrays;
                                }
                                int[] queue = sizedArrays.queue;
                                int[] pixels = sizedArrays.pixels;
                                int[] labels = sizedArrays.labels;
                                largeBmp.getPixels( pixels, 0, w, 0, 0, w, h);
                                Blob largeBlob = findBlobs(this, pixels, labels, queue, w, h, 128).blob;
                                if (largeBlob == null) {
                                    largeBmp.recycle();
                                    return gradientDrawable;
                                }

                                // Its return value is not needed because the clearing loop below
                                // runs either way.
                                recolorBlob( pixels, labels, queue, largeBlob, w, h, n );
                                int visible = 0;
                                int colorful = 0;

                                int i;
                                // Label 0 now marks the panel region, which is cleared; the counts
                                // cover only what remains.
                                for (i = 0 ; i < n ; i++) {
                                    if (labels[i] == 0) {
                                        pixels[i] = 0;
                                    } else {
                                        int p = pixels[i];
                                        if ((p >>> 24) >= 16) {
                                            visible++;
                                            if (chroma( p >>> 16 & 255, p >>> 8 & 255, p & 255) >= 40) {
                                                colorful++;
                                            }
                                        }
                                    }
                                }

                                // Example: n = 36864 needs about 184 remaining visible pixels (0.5
                                // percent is 184.32).
                                int minVisible = Math.max(1, CompatUtils.roundToInt( n * 0.005f));
                                if (visible < minVisible) {
                                    largeBmp.recycle();
                                    return gradientDrawable;
                                }

                                // Near-monochrome when at most 3 percent of the remaining visible
                                // pixels are colorful, e.g. 30 of 1000.
                                boolean monochrome = colorful <= visible * 0.03f;
                                for (i = 0 ; i < n ; i++) {
                                    int value = pixels[i];
                                    if ((value >>> 24) >= 16) {
                                        int remapped = remapColor( value, monochrome);
                                        if (remapped != value) {
                                            pixels[i] = remapped;
                                        }
                                    }
                                }

                                largeBmp.setPixels( pixels, 0, w, 0, 0, w, h);

                                // fg takes over largeBmp, which is why this path does not recycle
                                // it.
                                BitmapDrawable fg = new BitmapDrawable( null, largeBmp );
                                fg.setFilterBitmap( true );

                                LayerDrawable layer = new LayeredIconDrawable(
                                        new Drawable[]{gradientDrawable, fg}
                                );
                                layer.setLayerGravity( 0, Gravity.FILL );
                                layer.setLayerGravity( 1, Gravity.FILL );

                                return layer;
                            } catch (Throwable throwable) {
                                largeBmp.recycle();
                                throw throwable;
                            }
                        } else {
                            return gradientDrawable;
                        }
                    } else {
                        return gradientDrawable;
                    }
                } else {
                    return gradientDrawable;
                }
            } finally {
                // Recycles only the copy made by wrapDrawable; the returned foreground uses its
                // own render, so this runs on every exit.
                Bitmap oldBmp = pair.bitmap;
                if (oldBmp != null) {
                    oldBmp.recycle();
                }
            }
        } else {
            return gradientDrawable;
        }
    }

    /**
     * Produces a DarkIconDrawable from a plain icon. The 64-pixel probe yields a Decision, the
     * 192-pixel render is adjusted in place, and the adjusted bitmap is wrapped. Returns null for
     * DarkIconDrawable or AdaptiveIconDrawable input, and when a render, the Decision or the
     * adjustment yields nothing. Like buildLayeredIcon, it reuses cacheHolder.buffer.
     */
    public final DarkIconDrawable buildMaskedIcon(
            Drawable drawable,
            CacheHolder cacheHolder
    ) {
        // Returning null for this method's own output type keeps a result from being processed
        // again.
        if (drawable instanceof DarkIconDrawable) { return null; }
        if (drawable instanceof AdaptiveIconDrawable) { return null; }

        IconPair pair = wrapDrawable( drawable );
        if (pair != null) {
            try {
                Bitmap smallBmp = renderToBitmap( pair, 64 );
                if (smallBmp == null) {
                    return null;
                }

                Decision decision;
                try {
                    // The probe bitmap is recycled in the finally whether analysis returns or
                    // throws.
                    decision = analyzeBitmap( smallBmp);
                } finally {
                    smallBmp.recycle();
                }

                if (decision == null) {
                    return null;
                }

                Bitmap largeBmp = renderToBitmap( pair, 192 );
                if (largeBmp == null) {
                    return null;
                }

                // Sized for 192 by 192 renders; the array set is replaced only when too small.
                SizedIntArrays sizedArrays = cacheHolder.buffer;
                int size = 192 * 192;
                if (sizedArrays == null || sizedArrays.size < size) {
                    sizedArrays = new SizedIntArrays(size);
                    cacheHolder.buffer = sizedArrays;
                }

                Bitmap adjusted;
                try {
                    // On a throw the render is recycled before the exception propagates; a null
                    // result is recycled just below.
                    adjusted = applyPixelAdjustments( largeBmp, decision, sizedArrays);
                } catch (Throwable throwable) {
                    largeBmp.recycle();
                    throw throwable;
                }

                if (adjusted == null) {
                    largeBmp.recycle();
                    return null;
                }

                // adjusted is the same bitmap as largeBmp, now owned by the returned drawable.
                return new DarkIconDrawable( adjusted );
            } finally {
                // The hardware copy, if one was made, is recycled on every exit, early returns
                // included.
                Bitmap oldBmp = pair.bitmap;
                if (oldBmp != null) {
                    oldBmp.recycle();
                }
            }
        } else {
            return null;
        }
    }
}
