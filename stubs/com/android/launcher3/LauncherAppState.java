/*
 * Stand-in for the launcher's app state, an app class no registry serves: its context and its
 * icon cache.
 */
package com.android.launcher3;

import android.content.Context;

import com.android.launcher3.icons.IconCache;

public class LauncherAppState {
    private final Context context;
    private final IconCache iconCache;

    public LauncherAppState(Context context) {
        this.context = context;
        this.iconCache = new IconCache(context);
    }

    public Context getContext() {
        return context;
    }

    public IconCache getIconCache() {
        return iconCache;
    }
}
