/*
 * Stand-in for the device's icon load context, a system class no registry serves: it carries the
 * theme's background layer to DefaultStyle.
 */
package android.app.uxicons;

import android.graphics.drawable.Drawable;

public class UxIconLoadContext {
    public Drawable background;
}
