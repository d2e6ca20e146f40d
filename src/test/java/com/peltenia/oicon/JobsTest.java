/*
 * Runs OIconDarkModule end to end under Robolectric. Each test makes packages ready through
 * onPackageReady, then calls device methods through XposedModule.invoke so that any installed
 * hooks run. It then checks the drawables returned, the messages logged under the tag OIconDark,
 * the theme cache lookups and the launcher database rows. The hooks, install marks, warned keys,
 * bypassed keys and the cleanup flag are all static, so resetProcess clears them before each test
 * to stop one test's installs leaking into the next. getLoader hands out one shared loader, and
 * tests flip its two flags.
 */
package com.peltenia.oicon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.OplusUXIconLoaderImpl;
import android.app.UxIconPackageManagerExt;
import android.app.uxicons.UxIconLoadContext;
import android.app.uxicons.style.DefaultStyle;
import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import com.android.launcher3.LauncherAppState;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.DarkIconDrawable;
import unnamed.IconDarkHooks;
import unnamed.IconHookInstaller;
import unnamed.LauncherIconCache;
import unnamed.LayeredIconDrawable;
import unnamed.LogUtils;
import unnamed.RulesTest;
import unnamed.ThemeCacheBypassInstaller;

/** One test per job, through the module as the framework joins it and the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The launcher package receives the desktop cache hook on top of the icon and theme cache
     * hooks. hooksAreInstalledPerPackageOncePerProcess shows that the icon and theme cache hooks
     * are installed only once per process.
     */
    private static final String LAUNCHER = "com.android.launcher";
    /**
     * This is the same single instance that getLoader returns to every caller. The two flags set
     * on it decide whether hooked calls change icons, as the end of
     * darkModeRebuildsIconsAndLeavesOthersUntouched checks.
     */
    private final OplusUXIconLoaderImpl loader = OplusUXIconLoaderImpl.getLoader();
    private OIconDarkModule module;

    @Before
    public void resetProcess() {
        // Clears every hook recorded by earlier tests, so the counts of hooks.size() start from
        // zero.
        XposedModule.hooks.clear();
        // Without this, the module would treat capabilities installed in an earlier test as
        // already present and would skip them.
        IconHookInstaller.installedHooks.clear();
        LogUtils.warnedKeys.clear();
        ThemeCacheBypassInstaller.bypassedKeys.clear();
        // Lets the launcher cleanup run again in this test. The icon_cache_version preference
        // stored by an earlier run can still stop it, as the end of launcherIconCacheIsResetOnce
        // shows.
        LauncherIconCache.cleanupDone = false;
        IconDarkHooks.cachedLoader = null;
        // Dark mode on and the default theme is the only state in which the hooks rewrite layers.
        // Tests that need the other state change it themselves.
        loader.darkModeEnable = true;
        loader.themeDefault = true;
        module = new OIconDarkModule();
    }

    /**
     * A null class loader makes getClassLoader throw.
     * missingDeviceClassesWarnOnceAndThrowsAreLogged uses this to reach the module's error path.
     */
    static XposedModuleInterface.PackageReadyParam param(ClassLoader classLoader, String packageName) {
        return new XposedModuleInterface.PackageReadyParam() {
            @Override
            public ClassLoader getClassLoader() {
                if (classLoader == null) throw new IllegalStateException("no class loader");
                return classLoader;
            }

            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    /**
     * The test's own class loader can see the android.app and launcher3 classes of this build, so
     * the module finds the methods it hooks.
     */
    private void ready(String packageName) {
        module.onPackageReady(param(JobsTest.class.getClassLoader(), packageName));
    }

    /**
     * Returns only the messages under the tag OIconDark at the given priority, in the order they
     * were logged. ShadowLog is not cleared by resetProcess, so the list keeps growing within a
     * test.
     */
    private static List<String> logs(int type) {
        return ShadowLog.getLogsForTag("OIconDark").stream().filter(item -> item.type == type)
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /** A blue glyph on a centred white panel, on a transparent 192 pixel square. */
    public static Bitmap glyphOnPanel() {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The white panel spans 16 to 176 on each axis: 160 pixels, with corners of radius 36.
        canvas.drawRoundRect(16, 16, 176, 176, 36, 36, paint);
        paint.setColor(Color.rgb(30, 90, 200));
        // A blue disc of radius 44 sits at the centre. A point such as (30, 96) lies on white
        // panel outside the disc.
        canvas.drawCircle(96, 96, 44, paint);
        return bitmap;
    }

    private static Drawable icon() {
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), glyphOnPanel());
    }

    /**
     * The call goes through XposedModule.invoke so the hook chain runs. Calling
     * loader.buildAdaptiveIconDrawable directly, as the theme cache test does for plain, gets the
     * unhooked result. Resources and monochrome are null and both flags are false.
     */
    private Object build(Drawable foreground, Drawable background) throws Throwable {
        Method build = OplusUXIconLoaderImpl.class.getMethod("buildAdaptiveIconDrawable", Resources.class,
                Drawable.class, Drawable.class, Drawable.class, boolean.class, boolean.class);
        return XposedModule.invoke(build, loader, null, foreground, background, null, false, false);
    }

    @Test
    public void moduleLoadLogsProcessName() {
        // The lambda supplies the process name, which appears in the one INFO line logged on load.
        module.onModuleLoaded(() -> "com.android.settings");
        assertEquals(List.of("模块已加载：com.android.settings"), logs(Log.INFO));
    }

    @Test
    public void hooksAreInstalledPerPackageOncePerProcess() {
        // A package outside the module's set installs nothing and logs nothing.
        ready("com.example.other");
        assertTrue(XposedModule.hooks.isEmpty());
        ready("com.android.settings");
        // 3 icon hooks plus 1 theme cache hook make the 4 hooks counted next.
        assertEquals(List.of("com.android.settings Hook 安装完成：图标=3，主题缓存=1"), logs(Log.INFO));
        assertEquals(4, XposedModule.hooks.size());
        // Two ready calls for the launcher add just one hook in total. The icon and theme cache
        // hooks already exist in this process, and the second call for the same package adds
        // nothing.
        ready(LAUNCHER);
        ready(LAUNCHER);
        assertEquals(5, XposedModule.hooks.size());
        assertEquals("com.android.launcher Hook 安装完成：桌面缓存=1", logs(Log.INFO).get(1));
        // The second launcher ready call logs nothing, so only two INFO lines exist.
        assertEquals(2, logs(Log.INFO).size());
        assertTrue(logs(Log.WARN).isEmpty());

        // After a reset the launcher acts as the first package in a fresh process and gets all
        // five hooks. Its summary is the third INFO line because the earlier two are still in
        // ShadowLog.
        resetProcess();
        ready(LAUNCHER);
        assertEquals("com.android.launcher Hook 安装完成：图标=3，主题缓存=1，桌面缓存=1", logs(Log.INFO).get(2));
    }

    @Test
    public void missingDeviceClassesWarnOnceAndThrowsAreLogged() {
        // With a null parent, this loader reaches only the bootstrap classes, so none of the
        // device classes can be found.
        ClassLoader bare = new ClassLoader(null) {};
        module.onPackageReady(param(bare, LAUNCHER));
        module.onPackageReady(param(bare, LAUNCHER));
        assertTrue(XposedModule.hooks.isEmpty());
        // Two failed ready calls for the same package produce a single warning, matched by its
        // prefix.
        assertEquals(1, logs(Log.WARN).stream().filter(msg -> msg.startsWith("未安装任何 Hook")).count());
        assertTrue(IconHookInstaller.installedHooks.isEmpty());

        // getClassLoader throws here. The module logs one ERROR naming the package instead of
        // letting the exception escape, since the test goes on to the assertion.
        module.onPackageReady(param(null, LAUNCHER));
        assertEquals(List.of("安装图标 Hook 失败：" + LAUNCHER), logs(Log.ERROR));
    }

    @Test
    public void darkModeRebuildsIconsAndLeavesOthersUntouched() throws Throwable {
        ready(LAUNCHER);
        // A glyph drawn as the foreground over plain white comes back with a DarkIconDrawable in
        // front.
        AdaptiveIconDrawable masked = (AdaptiveIconDrawable) build(icon(), new ColorDrawable(Color.WHITE));
        assertTrue(masked.getForeground() instanceof DarkIconDrawable);
        masked.getForeground().setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
        // The icon is drawn twice to show that the SRC_IN tint still holds after the first draw.
        assertEquals(Color.RED, RulesTest.drawCentre(masked.getForeground()));
        assertEquals(Color.RED, RulesTest.drawCentre(masked.getForeground()));
        GradientDrawable gradient = (GradientDrawable) masked.getBackground();
        // The white background is swapped for a gradient with two dark stops.
        assertArrayEquals(new int[] {0xFF383838, 0xFF151515}, gradient.getColors());

        // Here the artwork is the background under an empty foreground. It is rebuilt as a
        // LayeredIconDrawable instead.
        AdaptiveIconDrawable layered = (AdaptiveIconDrawable) build(new ColorDrawable(Color.TRANSPARENT), icon());
        assertTrue(layered.getBackground() instanceof LayeredIconDrawable);

        // With no foreground, the background artwork moves to the front as a DarkIconDrawable, and
        // a gradient takes its place behind.
        AdaptiveIconDrawable backgroundOnly = (AdaptiveIconDrawable) build(null, icon());
        assertTrue(backgroundOnly.getForeground() instanceof DarkIconDrawable);
        assertTrue(backgroundOnly.getBackground() instanceof GradientDrawable);

        Drawable foreground = icon();
        UxIconLoadContext context = new UxIconLoadContext();
        context.background = new ColorDrawable(Color.WHITE);
        Method tryLoadThemeIcon = DefaultStyle.class.getMethod("tryLoadThemeIcon", OplusUXIconLoaderImpl.class,
                UxIconLoadContext.class, Drawable.class);
        // During a theme icon load both layers come back as the very same objects.
        AdaptiveIconDrawable themed =
                (AdaptiveIconDrawable) XposedModule.invoke(tryLoadThemeIcon, new DefaultStyle(), loader, context, foreground);
        assertSame(foreground, themed.getForeground());
        assertSame(context.background, themed.getBackground());
        // Afterwards the per-thread reentry counter is removed rather than left at zero.
        assertNull(IconDarkHooks.reentryDepth.get());

        // A non-default theme, and next dark mode turned off, each make the hooked build return
        // the layers as given.
        loader.themeDefault = false;
        AdaptiveIconDrawable otherTheme = (AdaptiveIconDrawable) build(foreground, context.background);
        assertSame(foreground, otherTheme.getForeground());
        loader.themeDefault = true;
        loader.darkModeEnable = false;
        AdaptiveIconDrawable light = (AdaptiveIconDrawable) build(foreground, context.background);
        assertSame(foreground, light.getForeground());
        assertSame(context.background, light.getBackground());
    }

    @Test
    public void themeCacheIsBypassedOncePerNameAndDensity() throws Throwable {
        ready("com.android.settings");
        Method lookup = UxIconPackageManagerExt.class.getMethod("getCachedIconForThemeHelper", String.class,
                int.class);
        UxIconPackageManagerExt cache = new UxIconPackageManagerExt();
        // Built without the hooks, so the cache holds an icon the module has not rewritten.
        Drawable plain = loader.buildAdaptiveIconDrawable(null, icon(), new ColorDrawable(Color.WHITE), null, false,
                false);
        Drawable built = (Drawable) build(icon(), new ColorDrawable(Color.WHITE));
        cache.putCachedIconForThemeHelper("app", 480, plain);
        cache.putCachedIconForThemeHelper("app", 640, plain);
        cache.putCachedIconForThemeHelper("built", 480, built);

        // The first lookup of an unrewritten entry returns null, which makes the caller rebuild
        // it. The second lookup of the same name and density returns the cached icon.
        assertNull(XposedModule.invoke(lookup, cache, "app", 480));
        assertSame(plain, XposedModule.invoke(lookup, cache, "app", 480));
        // Density is part of the key, so the same name at 640 is bypassed once on its own.
        assertNull(XposedModule.invoke(lookup, cache, "app", 640));
        // An icon that already went through the hooked build is returned on the first lookup.
        assertSame(built, XposedModule.invoke(lookup, cache, "built", 480));

        // With dark mode off, no lookup is bypassed, not even the first for a new name.
        loader.darkModeEnable = false;
        cache.putCachedIconForThemeHelper("light", 480, plain);
        assertSame(plain, XposedModule.invoke(lookup, cache, "light", 480));
    }

    @Test
    public void launcherIconCacheIsResetOnce() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        File dbFile = context.getDatabasePath("launcher.db");
        dbFile.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)) {
            // Two rows have itemType 0 and one has itemType 1, each with an icon blob.
            db.execSQL("CREATE TABLE singledesktopitems (_id INTEGER PRIMARY KEY, itemType INTEGER, icon BLOB)");
            db.execSQL("INSERT INTO singledesktopitems (itemType, icon) VALUES (0, x'01'), (0, x'02'), (1, x'03')");
        }
        ready(LAUNCHER);
        LauncherAppState appState = new LauncherAppState(context);
        Method getIconCache = LauncherAppState.class.getMethod("getIconCache");
        appState.getIconCache().icons.put("app", new ColorDrawable(Color.RED));

        // The hook returns the host's own cache object, not a replacement.
        assertSame(appState.getIconCache(), XposedModule.invoke(getIconCache, appState));
        // Cleanup clears the icons of the itemType 0 rows only; the itemType 1 row keeps its blob.
        assertEquals(0, iconRows(dbFile, 0));
        assertEquals(1, iconRows(dbFile, 1));
        assertTrue(appState.getIconCache().icons.isEmpty());
        assertEquals(21, context.getSharedPreferences("oicon_module_state", 0).getInt("icon_cache_version", 0));
        // The logged count of 2 is the number of itemType 0 rows cleared.
        assertTrue(logs(Log.INFO).contains("旧图标缓存已清理，将按 OIconDark 规则重建（桌面图标=2）"));

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0)) {
            db.execSQL("INSERT INTO singledesktopitems (itemType, icon) VALUES (0, x'04')");
        }
        appState.getIconCache().icons.put("app", new ColorDrawable(Color.RED));
        // Nothing is cleared here, because cleanupDone is already set.
        XposedModule.invoke(getIconCache, appState);
        LauncherIconCache.cleanupDone = false;
        // Even with the flag reset, the version stored in preferences stops a second cleanup. The
        // new row keeps its icon and the cache keeps its entry.
        XposedModule.invoke(getIconCache, appState);
        assertEquals(1, iconRows(dbFile, 0));
        assertFalse(appState.getIconCache().icons.isEmpty());
    }

    /**
     * Counts the rows with a non-null icon of one itemType. The database is opened read-only, so
     * counting cannot change it.
     */
    private static long iconRows(File dbFile, int itemType) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "singledesktopitems", "icon IS NOT NULL AND itemType = ?",
                    new String[] {String.valueOf(itemType)});
        }
    }
}
