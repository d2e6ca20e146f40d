/*
 * Stand-in for the device's icon loader, a system class no registry serves: the members the
 * module looks up. The host sets the two theme flags; the builders make an adaptive icon of the
 * layers they are given.
 */
package android.app;

import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

public class OplusUXIconLoaderImpl {
    private static final OplusUXIconLoaderImpl LOADER = new OplusUXIconLoaderImpl();

    public boolean darkModeEnable;
    public boolean themeDefault;

    public static OplusUXIconLoaderImpl getLoader() {
        return LOADER;
    }

    public boolean isDarkModeEnable() {
        return darkModeEnable;
    }

    public boolean isThemeDefault() {
        return themeDefault;
    }

    public Drawable buildAdaptiveIconDrawable(Resources resources, Drawable foreground, Drawable background,
            Drawable monochrome, boolean firstFlag, boolean secondFlag) {
        return new AdaptiveIconDrawable(background, foreground, monochrome);
    }

    public Drawable buildAdaptiveIconDrawableForThirdParty(Resources resources, Drawable foreground,
            Drawable background, Drawable monochrome, int firstFlag, int secondFlag) {
        return new AdaptiveIconDrawable(background, foreground, monochrome);
    }
}
