/*
 * Stand-in for the launcher's icon cache, an app class no registry serves: icons kept by
 * component name, which clearIconsCacheAndDb drops.
 */
package com.android.launcher3.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class IconCache {
    private final Context mContext;
    public final Map<String, Drawable> icons = new HashMap<>();

    public IconCache(Context context) {
        this.mContext = context;
    }

    public void clearIconsCacheAndDb() {
        icons.clear();
    }
}
