/*
 * Tests the pieces beneath the jobs directly: IconProcessor's panel search, layer split, bitmap
 * decision and colour remap, and DarkIconDrawable's filtering and copying. It also covers the
 * counter ReentryGuardHooker keeps in IconDarkHooks.reentryDepth, CollectionUtils.joinEntries and
 * CompatUtils.closeSuppressed. The test images come from exact pixel arrays built by pixels(), so
 * each case's geometry and pixel counts are known. For example, a solid box from 4 to 59 holds 56
 * by 56 pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.peltenia.oicon.JobsTest;

import io.github.libxposed.api.XposedInterface;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * BLUE is rgb(30, 90, 200), the glyph colour used by JobsTest.glyphOnPanel.
     */
    private static final int BLUE = 0xFF1E5AC8;

    /** 64 by 64 pixels: a white box (hollow with the given wall, or solid for 0) and a blue dot at the centre. */
    private static int[] pixels(int left, int top, int right, int bottom, int wall) {
        // The array starts zero-filled, so every pixel outside the box is fully transparent.
        int[] pixels = new int[64 * 64];
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // A pixel is in the wall when it lies within wall pixels of any edge. With left 4
                // and wall 6, x = 9 is in the wall and x = 10 is not.
                boolean inWall = x - left < wall || right - x < wall || y - top < wall || bottom - y < wall;
                if (wall == 0 || inWall) pixels[y * 64 + x] = WHITE;
            }
        }
        // The 8 by 8 blue dot covers 28 to 35 on each axis and is painted last, over the box.
        for (int y = 28; y < 36; y++) {
            for (int x = 28; x < 36; x++) pixels[y * 64 + x] = BLUE;
        }
        return pixels;
    }

    private static Blob panel(int[] pixels) {
        int n = pixels.length;
        // The two zeroed arrays have the same length as the pixel array, and the size is 64 by 64.
        // The result's blob is null when no panel is found.
        return IconProcessor.findBlobs(IconProcessor.INSTANCE, pixels, new int[n], new int[n], 64, 64, 128).blob;
    }

    private static Bitmap bitmap(int[] pixels, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    @Test
    public void panelIsFoundOnlyWhenCentredAndFilled() {
        Blob blob = panel(pixels(4, 4, 59, 59, 0));
        assertNotNull(blob);
        // 56 × 56 = 3136 box pixels, minus the 64 covered by the blue dot, gives an area of 3072.
        assertEquals(56 * 56 - 64, blob.area);
        assertEquals(255, blob.red);
        // A hollow ring is not taken as a panel, and neither is a solid box pushed into the corner
        // from 0 to 39.
        assertNull(panel(pixels(4, 4, 59, 59, 6)));
        assertNull(panel(pixels(0, 0, 39, 39, 0)));

        GradientDrawable gradient = new GradientDrawable();
        Drawable glyph = new BitmapDrawable(null, JobsTest.glyphOnPanel());
        LayeredIconDrawable layered =
                (LayeredIconDrawable) IconProcessor.INSTANCE.buildLayeredIcon(glyph, gradient, new CacheHolder());
        // Layer 1 is the foreground. The panel pixel at (30, 96) has been cleared, while the glyph
        // centre keeps its blue.
        Bitmap foreground = ((BitmapDrawable) layered.getDrawable(1)).getBitmap();
        assertEquals(0, Color.alpha(foreground.getPixel(30, 96)));
        assertEquals(Color.rgb(30, 90, 200), foreground.getPixel(96, 96));
        Drawable ring = new BitmapDrawable(null, bitmap(pixels(4, 4, 59, 59, 6), 64));
        // When no panel is found, the given background comes back as the same object instead of a
        // layered icon.
        assertSame(gradient, IconProcessor.INSTANCE.buildLayeredIcon(ring, gradient, new CacheHolder()));
    }

    @Test
    public void analyzeBitmapKeepsMasksOrRemovesPanel() {
        assertEquals(new Decision(true, false), IconProcessor.INSTANCE.analyzeBitmap(bitmap(pixels(4, 4, 59, 59, 0), 64)));

        int[] darkGlyph = pixels(16, 16, 47, 47, 0);
        // Every drawn pixel, the blue dot included, becomes dark grey.
        for (int i = 0; i < darkGlyph.length; i++) if (darkGlyph[i] != 0) darkGlyph[i] = 0xFF202020;
        assertEquals(new Decision(false, true), IconProcessor.INSTANCE.analyzeBitmap(bitmap(darkGlyph, 64)));

        int[] fullBleed = new int[64 * 64];
        Arrays.fill(fullBleed, 0xFFF08C28);
        assertNull(IconProcessor.INSTANCE.analyzeBitmap(bitmap(fullBleed, 64)));

        int[] darkFrame = pixels(0, 0, 63, 63, 3);
        // Only the white wall turns near-black; the blue dot stays as it was.
        for (int i = 0; i < darkFrame.length; i++) if (darkFrame[i] == WHITE) darkFrame[i] = 0xFF101010;
        assertNull(IconProcessor.INSTANCE.analyzeBitmap(bitmap(darkFrame, 64)));
    }

    @Test
    public void remapColorLiftsGraysAndDarkColours() {
        // The same grey 0x64 is lifted to 0xED when the flag is true and to 0xC4 when it is false.
        // Its alpha of 0x80 is kept.
        assertEquals(0xFFEDEDED, IconProcessor.remapColor(0xFF646464, true));
        assertEquals(0x80C4C4C4, IconProcessor.remapColor(0x80646464, false));
        // A light grey, a mid blue and a nearly transparent black come back unchanged, while a
        // dark wine colour is lifted to 0x81194C.
        assertEquals(0xFFF0F0F0, IconProcessor.remapColor(0xFFF0F0F0, false));
        assertEquals(0xFF81194C, IconProcessor.remapColor(0xFF330A1E, false));
        assertEquals(BLUE, IconProcessor.remapColor(BLUE, false));
        assertEquals(0x0A000000, IconProcessor.remapColor(0x0A000000, true));
    }

    public static int drawCentre(Drawable drawable) {
        // The pixel at (4, 4) sits at the middle of an 8 by 8 target.
        Bitmap target = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(target));
        return target.getPixel(4, 4);
    }

    @Test
    public void darkIconDrawableFiltersAlphaAndCopies() {
        Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        DarkIconDrawable drawable = new DarkIconDrawable(white);
        // A LightingColorFilter is dropped: getColorFilter stays null and white still draws white.
        // The SRC_IN filter just after is applied.
        drawable.setColorFilter(new LightingColorFilter(0xFFC8C8C8, 0));
        assertNull(drawable.getColorFilter());
        assertEquals(Color.WHITE, drawCentre(drawable));

        drawable.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
        assertEquals(Color.RED, drawCentre(drawable));

        drawable.setColorFilter(null);
        drawable.setAlpha(128);
        // An alpha of 128 draws at about half opacity, allowing a rounding error of 1.
        assertEquals(128, Color.alpha(drawCentre(drawable)), 1);

        // The copy shares the bitmap but not the alpha, so it draws opaque white.
        DarkIconDrawable copy = (DarkIconDrawable) drawable.getConstantState().newDrawable();
        assertNotSame(drawable, copy);
        assertSame(white, copy.bitmap);
        assertEquals(Color.WHITE, drawCentre(copy));
    }

    @Test
    public void reentryGuardRestoresCountWhenCallThrows() {
        XposedInterface.Chain throwing = new XposedInterface.Chain() {
            @Override
            public Object proceed() {
                // The depth is 2 inside proceed, so intercept raised it from the 1 set before the
                // call.
                assertEquals(Integer.valueOf(2), IconDarkHooks.reentryDepth.get());
                throw new IllegalStateException("device");
            }

            @Override
            public Object proceed(Object[] args) {
                return proceed();
            }

            @Override
            public Object getThisObject() {
                return null;
            }

            @Override
            public List<Object> getArgs() {
                return List.of();
            }
        };
        IconDarkHooks.reentryDepth.set(1);
        assertThrows(IllegalStateException.class, () -> new ReentryGuardHooker().intercept(throwing));
        // The depth is back to 1 after the throw, so the counter is restored on failure too.
        assertEquals(Integer.valueOf(1), IconDarkHooks.reentryDepth.get());
        // Removes the thread-local value so later tests on this thread start with none.
        IconDarkHooks.reentryDepth.remove();
    }

    @Test
    public void joinEntriesLabelsSeparatesAndBrackets() throws IOException {
        Map<HookCapability, Integer> counts = new LinkedHashMap<>();
        counts.put(HookCapability.ICON_LOADING, 3);
        counts.put(HookCapability.LAUNCHER_CACHE_RESET, 1);
        // The last argument controls the brackets: 0 keeps both, 2 drops the opening one and 4
        // drops the closing one. Each entry is written as its capability label, an equals sign and
        // its count.
        assertEquals("[图标=3, 桌面缓存=1]", CollectionUtils.joinEntries(counts.entrySet(), ", ", null, 0));
        assertEquals("图标=3/桌面缓存=1]", CollectionUtils.joinEntries(counts.entrySet(), "/", null, 2));
        assertEquals("[图标=3；桌面缓存=1", CollectionUtils.joinEntries(counts.entrySet(), "；", null, 4));
    }

    @Test
    public void closeSuppressedKeepsPrimaryError() throws Exception {
        IOException closeError = new IOException("close");
        Closeable failing = () -> {
            throw closeError;
        };
        RuntimeException primary = new RuntimeException("query");
        // With a primary error, the close error is added to it as suppressed and nothing is
        // thrown.
        CompatUtils.closeSuppressed(failing, primary);
        assertArrayEquals(new Throwable[] {closeError}, primary.getSuppressed());
        // With no primary error, the close error itself is thrown.
        assertSame(closeError, assertThrows(IOException.class, () -> CompatUtils.closeSuppressed(failing, null)));
    }
}
