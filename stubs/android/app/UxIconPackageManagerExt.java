/*
 * Stand-in for the device's theme icon cache, a system class no registry serves: icons are kept
 * per name and density.
 */
package android.app;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class UxIconPackageManagerExt {
    private final Map<String, Drawable> cache = new HashMap<>();

    public void putCachedIconForThemeHelper(String name, int density, Drawable icon) {
        cache.put(name + "#" + density, icon);
    }

    public Drawable getCachedIconForThemeHelper(String name, int density) {
        return cache.get(name + "#" + density);
    }
}
