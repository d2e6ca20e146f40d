/*
 * The start: does the hooking framework's part for the module on Android under Robolectric, with
 * the device's classes as the stand-ins in stubs/. It loads the module named in java_init.list,
 * makes the packages in scope.list (and one outside it) ready, then calls the hooked device
 * methods on the icons given in -Dicons=a.png,b.png (or two samples drawn here) and writes the
 * icons that come back to target/example-icons/.
 */
package com.peltenia.oicon;

import android.app.OplusUXIconLoaderImpl;
import android.app.UxIconPackageManagerExt;
import android.app.uxicons.UxIconLoadContext;
import android.app.uxicons.style.DefaultStyle;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.android.launcher3.LauncherAppState;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A JUnit test so that Robolectric supplies Android graphics, SQLite and shared preferences on the
 * JVM. It asserts nothing and reports only through standard output and PNG files.
 */
@RunWith(RobolectricTestRunner.class)
public class OIconDarkExample {
    /**
     * The path is relative to the working directory. save creates the folder on first use.
     */
    private static final File OUT = new File("target/example-icons");

    @Test
    public void run() throws Throwable {
        // The module's log lines print inline with the example's own output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        ClassLoader classLoader = getClass().getClassLoader();

        // The first non-blank line of java_init.list names the module class. The class is
        // initialised, then built through its no-argument constructor. An empty list would throw
        // IndexOutOfBoundsException.
        XposedModule module = (XposedModule) Class.forName(readList("java_init.list").get(0), true, classLoader)
                .getDeclaredConstructor().newInstance();
        // The process name given is the launcher's.
        module.onModuleLoaded(() -> "com.android.launcher");
        // readList returns an ArrayList, so the extra package can be appended. It is made ready
        // after all the listed ones.
        List<String> packages = readList("scope.list");
        packages.add("com.example.other");
        for (String packageName : packages) {
            // Every package gets its own parameter object, but all of them share the test's class
            // loader.
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                @Override
                public ClassLoader getClassLoader() {
                    return classLoader;
                }

                @Override
                public String getPackageName() {
                    return packageName;
                }
            });
        }

        OplusUXIconLoaderImpl loader = OplusUXIconLoaderImpl.getLoader();
        // Both flags on is the state in which the hooks rewrite icons.
        loader.darkModeEnable = true;
        loader.themeDefault = true;
        // The methods are looked up reflectively because XposedModule.invoke takes a Method.
        // Invoking them that way runs the installed hooks around the device code.
        Method build = OplusUXIconLoaderImpl.class.getMethod("buildAdaptiveIconDrawable", Resources.class,
                Drawable.class, Drawable.class, Drawable.class, boolean.class, boolean.class);
        Method buildThirdParty = OplusUXIconLoaderImpl.class.getMethod("buildAdaptiveIconDrawableForThirdParty",
                Resources.class, Drawable.class, Drawable.class, Drawable.class, int.class, int.class);
        Method tryLoadThemeIcon = DefaultStyle.class.getMethod("tryLoadThemeIcon", OplusUXIconLoaderImpl.class,
                UxIconLoadContext.class, Drawable.class);
        Method getCached = UxIconPackageManagerExt.class.getMethod("getCachedIconForThemeHelper", String.class,
                int.class);
        UxIconPackageManagerExt themeCache = new UxIconPackageManagerExt();
        UxIconLoadContext loadContext = new UxIconLoadContext();
        // One white background serves as the theme load context for every icon.
        loadContext.background = new ColorDrawable(Color.WHITE);

        // The map keeps insertion order, so icons are processed and printed in the order given.
        for (Map.Entry<String, Bitmap> icon : icons().entrySet()) {
            String name = icon.getKey();
            Drawable drawable = new BitmapDrawable(context.getResources(), icon.getValue());
            // The given drawable is saved before any hooked call, for comparison with the outputs.
            save(drawable, name + "-given");
            // The artwork is the foreground over plain white, the case JobsTest shows turning into
            // a DarkIconDrawable over a gradient.
            save((Drawable) XposedModule.invoke(build, loader, null, drawable, new ColorDrawable(Color.WHITE), null,
                    false, false), name + "-built");
            // The artwork is the background under a transparent foreground, the case JobsTest
            // shows becoming a LayeredIconDrawable.
            save((Drawable) XposedModule.invoke(buildThirdParty, loader, null,
                    new ColorDrawable(Color.TRANSPARENT), drawable, null, 0, 0),
                    name + "-third-party");
            // JobsTest shows that this path returns the given layers unchanged.
            save((Drawable) XposedModule.invoke(tryLoadThemeIcon, new DefaultStyle(), loader, loadContext, drawable),
                    name + "-theme");
            // The icon is cached straight from the unhooked builder, so the first lookup prints
            // null and the second returns the cached icon.
            themeCache.putCachedIconForThemeHelper(name, 480, loader.buildAdaptiveIconDrawable(null, drawable,
                    new ColorDrawable(Color.WHITE), null, false, false));
            System.out.println(name + " theme cache, first lookup: "
                    + XposedModule.invoke(getCached, themeCache, name, 480));
            save((Drawable) XposedModule.invoke(getCached, themeCache, name, 480), name + "-theme-cache");
        }

        File dbFile = context.getDatabasePath("launcher.db");
        dbFile.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)) {
            // The table has the shape of the launcher's desktop items: an id, an itemType and an
            // icon blob.
            db.execSQL("CREATE TABLE IF NOT EXISTS singledesktopitems (_id INTEGER PRIMARY KEY, itemType INTEGER,"
                    + " icon BLOB)");
            // Two itemType 0 rows and one itemType 1 row, each with the same three-byte blob.
            for (int itemType : new int[] {0, 0, 1}) {
                db.execSQL("INSERT INTO singledesktopitems (itemType, icon) VALUES (?, ?)",
                        new Object[] {itemType, new byte[] {1, 2, 3}});
            }
        }
        System.out.println("launcher.db rows with an icon before: " + iconRows(dbFile));
        LauncherAppState appState = new LauncherAppState(context);
        appState.getIconCache().icons.put("com.example.app", new ColorDrawable(Color.RED));
        Method getIconCache = LauncherAppState.class.getMethod("getIconCache");
        // The second call shows that the cleanup runs only once; JobsTest asserts this.
        XposedModule.invoke(getIconCache, appState);
        XposedModule.invoke(getIconCache, appState);
        System.out.println("launcher.db rows with an icon after: " + iconRows(dbFile)
                + ", icon cache entries: " + appState.getIconCache().icons.size()
                + ", icon_cache_version: " + context.getSharedPreferences("oicon_module_state", 0)
                        .getInt("icon_cache_version", 0));
        System.out.println("Icons written to " + OUT.getAbsolutePath());
    }

    /**
     * Reads from META-INF/xposed on the test classpath as UTF-8, trimming each line and skipping
     * blank ones. A missing resource gives a null stream, and InputStreamReader then throws
     * NullPointerException.
     */
    private static List<String> readList(String name) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(OIconDarkExample.class
                .getClassLoader().getResourceAsStream("META-INF/xposed/" + name), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank()) lines.add(line.trim());
            }
        }
        return lines;
    }

    /** The icons named in -Dicons, or a coloured glyph on a white panel and a plain full-bleed colour. */
    private static Map<String, Bitmap> icons() throws IOException {
        Map<String, Bitmap> icons = new LinkedHashMap<>();
        String given = System.getProperty("icons", "");
        // The property is a comma-separated list, and empty pieces such as a trailing comma are
        // skipped.
        for (String path : given.split(",")) {
            if (path.isBlank()) continue;
            byte[] bytes = Files.readAllBytes(Paths.get(path.trim()));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // A file that does not decode stops the run rather than being skipped.
            if (bitmap == null) throw new IllegalArgumentException("Not an image: " + path);
            // The key is the file name without its last extension: "dir/a.b.png" becomes "a.b".
            // Two paths with the same key leave only the later bitmap.
            icons.put(new File(path.trim()).getName().replaceFirst("\\.[^.]*$", ""), bitmap);
        }
        // The drawn samples are used only when no path was given.
        if (!icons.isEmpty()) return icons;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This is the same drawing as JobsTest.glyphOnPanel.
        Bitmap glyph = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(glyph);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(16, 16, 176, 176, 36, 36, paint);
        paint.setColor(Color.rgb(30, 90, 200));
        canvas.drawCircle(96, 96, 44, paint);
        icons.put("glyph-on-panel", glyph);
        Bitmap plain = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        // Every pixel is filled, making this full-bleed artwork with no panel. RulesTest shows
        // analyzeBitmap returns null for such a bitmap.
        plain.eraseColor(Color.rgb(240, 140, 40));
        icons.put("plain-colour", plain);
        return icons;
    }

    private static void save(Drawable drawable, String name) throws Exception {
        // A null result is printed and then skipped, so no file is written for it.
        System.out.println(name + ": " + (drawable == null ? "null" : describe(drawable)));
        if (drawable == null) return;
        // Every output is 192 pixels square whatever the source size. The bounds make the drawable
        // scale to fit.
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 192, 192);
        drawable.draw(new Canvas(bitmap));
        OUT.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String describe(Drawable drawable) {
        // Only adaptive icons are opened up to name both layers; any other drawable is shown by
        // its class name.
        if (!(drawable instanceof android.graphics.drawable.AdaptiveIconDrawable)) {
            return drawable.getClass().getSimpleName();
        }
        android.graphics.drawable.AdaptiveIconDrawable icon = (android.graphics.drawable.AdaptiveIconDrawable) drawable;
        return "AdaptiveIconDrawable(foreground=" + simpleName(icon.getForeground()) + ", background="
                + simpleName(icon.getBackground()) + ")";
    }

    private static String simpleName(Object object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }

    private static int iconRows(File dbFile) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // Counts every row with an icon, whatever its itemType. The long count is narrowed to
            // int.
            return (int) android.database.DatabaseUtils.queryNumEntries(db, "singledesktopitems", "icon IS NOT NULL");
        }
    }
}
