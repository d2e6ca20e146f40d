/*
 * One hooker class whose kind picks among three behaviours. Kind 0 rewrites an adaptive icon's
 * foreground and background arguments before the call proceeds. Kind 1 runs a one-time launcher
 * icon cache cleanup after the first non-null result. Any other kind checks a drawable returned
 * from the theme cache and returns null once per name and density when the icon was not built by
 * this module. All kinds share static state: the reentry counter in IconDarkHooks.reentryDepth,
 * the cached loader in IconDarkHooks.cachedLoader, the LauncherIconCache lock and flag, and
 * ThemeCacheBypassInstaller.bypassedKeys.
 */
package unnamed;

import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.List;

public final class HookDispatcher implements XposedInterface.Hooker {
    public Object owner;
    public final int kind;

    public HookDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) throws Throwable {
        switch (this.kind) {
            case 0:
                {
                    Integer value = IconDarkHooks.reentryDepth.get();
                    // A positive counter means a ReentryGuardHooker-wrapped call is running on
                    // this thread, so its nested icon creation is left as is.
                    if ((value != null ? value : 0) > 0) {
                        return chain.proceed();
                    }
                    // Calls whose receiver reports dark icons inactive proceed unchanged.
                    if (!IconDarkHooks.isDarkIconsActive(chain.getThisObject())) {
                        return chain.proceed();
                    }
                    // Argument 1 is taken as the foreground and argument 2 as the background; a
                    // missing or non-Drawable argument counts as absent.
                    List args = chain.getArgs();
                    Object argObj1 = CollectionUtils.getOrNull(args, 1);
                    Drawable foreground = argObj1 instanceof Drawable ? (Drawable) argObj1 : null;
                    Object argObj2 = CollectionUtils.getOrNull(args, 2);
                    Drawable background = argObj2 instanceof Drawable ? (Drawable) argObj2 : null;
                    if (foreground == null && background == null) {
                        return chain.proceed();
                    }
                    CacheHolder cacheHolder = new CacheHolder();
                    Drawable newForeground;
                    if (foreground == null) {
                        // Only a background layer: its processed form becomes the foreground
                        Drawable processed = null;
                        try {
                            processed = IconProcessor.INSTANCE.buildMaskedIcon(background, cacheHolder);
                        } catch (Throwable e) {
                            LogUtils.warnOnce("icon:foreground:process", "处理图标前景失败，已回退原图", e);
                        }
                        // If processing throws or returns null, the original call proceeds with
                        // its own arguments.
                        if (processed == null) {
                            return chain.proceed();
                        }
                        newForeground = processed;
                    } else {
                        Drawable processed = null;
                        try {
                            processed = IconProcessor.INSTANCE.buildMaskedIcon(foreground, cacheHolder);
                        } catch (Throwable e) {
                            LogUtils.warnOnce("icon:foreground:process", "处理图标前景失败，已回退原图", e);
                        }
                        // Processing failure keeps the original foreground rather than dropping
                        // it.
                        newForeground = processed != null ? processed : foreground;
                    }
                    // These two gradient colours also serve as the marker by which the default
                    // branch recognizes icons built here, so changing them here means changing
                    // them there too.
                    GradientDrawable darkBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{0xFF383838, 0xFF151515});
                    Drawable newBackground = darkBackground;
                    // The original background is processed against the gradient only when both
                    // layers exist; with one layer, or if processing throws, the plain gradient is
                    // used.
                    if (foreground != null && background != null) {
                        try {
                            newBackground = IconProcessor.INSTANCE.buildLayeredIcon(background, darkBackground, cacheHolder);
                        } catch (Throwable e) {
                            LogUtils.warnOnce("icon:background:process", "处理图标背景失败，已回退深色背景", e);
                        }
                    }
                    // The new argument array always has six slots; arguments 0 and 3 to 5 pass
                    // through, becoming null if the call had fewer arguments.
                    return chain.proceed(new Object[]{CollectionUtils.getOrNull(args, 0), newForeground, newBackground,
                            CollectionUtils.getOrNull(args, 3), CollectionUtils.getOrNull(args, 4),
                            CollectionUtils.getOrNull(args, 5)});
                }
            case 1:
                {
                    // The original method runs first; cleanup is attempted only once it returns a
                    // non-null value.
                    Object proceed = chain.proceed();
                    if (proceed != null) {
                        Object thisObject = chain.getThisObject();
                        synchronized (LauncherIconCache.lock) {
                            // Under the shared lock, the flag is set before the attempt, so
                            // cleanup runs at most once per process even across threads, and a
                            // failure is logged once instead of retried.
                            if (!LauncherIconCache.cleanupDone) {
                                LauncherIconCache.cleanupDone = true;
                                Object object = Unit.INSTANCE;
                                try {
                                    LauncherIconCache.clearStaleIconCache(thisObject, proceed);
                                } catch (Throwable e) {
                                    object = CompatUtils.toFailure(e);
                                }
                                Throwable e = ResultUtils.exceptionOrNull(object);
                                if (e != null) {
                                    LogUtils.warnOnce("cache:reset", "检查图标缓存失败", e);
                                }
                            }
                        }
                    }
                    return proceed;
                }
            default:
                {
                    // Only Drawable results are examined; anything else, null included, is
                    // returned untouched.
                    Object result = chain.proceed();
                    Drawable drawable = (Drawable) (result instanceof Drawable ? result : null);
                    if (drawable != null) {
                        Object loader = IconDarkHooks.cachedLoader;
                        boolean active;
                        // The loader is looked up lazily through a static method invoked with no
                        // arguments. Only a non-null result is cached, so after a failure or a
                        // null the next call tries again.
                        if (loader == null) {
                            Method method = IconDarkHooks.getLoaderMethod;
                            if (method != null) {
                                Object loaderResult;
                                try {
                                    loaderResult = method.invoke(null);
                                } catch (Throwable e) {
                                    loaderResult = CompatUtils.toFailure(e);
                                }
                                Throwable e = ResultUtils.exceptionOrNull(loaderResult);
                                if (e != null) {
                                    LogUtils.warnOnce("coloros:getLoader:invoke", "读取 ColorOS 图标加载器失败", e);
                                }
                                if (loaderResult instanceof Failure) {
                                    loaderResult = null;
                                }
                                if (loaderResult != null) {
                                    IconDarkHooks.cachedLoader = loaderResult;
                                    loader = loaderResult;
                                }
                            }
                            // Without a loader, dark icons count as inactive and the cached
                            // drawable is returned as is.
                            if (loader == null) {
                                active = false;
                            } else {
                                active = IconDarkHooks.isDarkIconsActive(loader);
                            }
                        } else {
                            active = IconDarkHooks.isDarkIconsActive(loader);
                        }
                        if (!active) {
                            return drawable;
                        }
                        boolean managed = false;
                        // An icon counts as built here if its foreground is a DarkIconDrawable,
                        // its background a LayeredIconDrawable, or its background a
                        // GradientDrawable with exactly the two colours from kind 0. Such icons
                        // come back from the cache as is.
                        if (drawable instanceof AdaptiveIconDrawable) {
                            AdaptiveIconDrawable aid = (AdaptiveIconDrawable) drawable;
                            if (aid.getForeground() instanceof DarkIconDrawable || aid.getBackground() instanceof LayeredIconDrawable) {
                                managed = true;
                            } else {
                                Drawable bgDrawable = aid.getBackground();
                                GradientDrawable gradientBg = bgDrawable instanceof GradientDrawable ? (GradientDrawable) bgDrawable : null;
                                if (gradientBg == null) {
                                    managed = false;
                                } else {
                                    int[] colors = gradientBg.getColors();
                                    managed = (colors != null && colors.length == 2 && colors[0] == 0xFF383838 && colors[1] == 0xFF151515);
                                }
                            }
                        }
                        if (!managed) {
                            List args = chain.getArgs();
                            Object argObj0 = CollectionUtils.getOrNull(args, 0);
                            String name = argObj0 instanceof String ? (String) argObj0 : null;
                            Object argObj1 = CollectionUtils.getOrNull(args, 1);
                            Integer density = argObj1 instanceof Integer ? (Integer) argObj1 : null;
                            // Example: name "com.example.app" with density 480 gives the key
                            // "com.example.app#480". A lookup missing either value is never
                            // bypassed.
                            if (name != null && density != null) {
                                String keyString = name + "#" + density;
                                // First lookup of an unprocessed cached icon skips the theme cache
                                if (ThemeCacheBypassInstaller.bypassedKeys.add(keyString)) {
                                    // Returning null makes the cache lookup miss. Later lookups
                                    // with the same key get the cached drawable even if it is
                                    // still unprocessed.
                                    return null;
                                }
                            }
                        }
                    }
                    return drawable;
                }
        }
    }
}
