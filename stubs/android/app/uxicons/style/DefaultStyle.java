/*
 * Stand-in for the device's default icon style, a system class no registry serves. A theme icon
 * is built through the loader's builder, called through the framework stand-in so that the
 * builder's hooks run as they would on the device.
 */
package android.app.uxicons.style;

import android.app.OplusUXIconLoaderImpl;
import android.app.uxicons.UxIconLoadContext;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import io.github.libxposed.api.XposedModule;

public class DefaultStyle {
    public Drawable tryLoadThemeIcon(OplusUXIconLoaderImpl loader, UxIconLoadContext context, Drawable icon)
            throws Throwable {
        return (Drawable) XposedModule.invoke(
                OplusUXIconLoaderImpl.class.getMethod("buildAdaptiveIconDrawable", Resources.class, Drawable.class,
                        Drawable.class, Drawable.class, boolean.class, boolean.class),
                loader, null, icon, context.background, null, false, false);
    }
}
