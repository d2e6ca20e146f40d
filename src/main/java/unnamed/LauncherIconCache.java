/*
 * Hooks LauncherAppState.getIconCache in the launcher and provides a one-time cleanup that makes
 * cached icons rebuild. hookLauncherIconCache installs a HookDispatcher built with 1 and owned by
 * this instance, returning 1 or 0. clearStaleIconCache finds a Context and checks a version in the
 * oicon_module_state preferences. It then nulls stored icons in those workspace tables of
 * launcher.db that exist, calls clearIconsCacheAndDb, and records version 21 so later calls return
 * early.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.peltenia.oicon.OIconDarkModule;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class LauncherIconCache {
  public static volatile boolean cleanupDone;
  public static final LauncherIconCache INSTANCE = new LauncherIconCache();
  public static final List<String> staleTableNames =
      Arrays.asList("singledesktopitems", "singledesktopitems_draw", "singledesktopitems_simple");
  public static final Object lock = new Object();

  /**
   * Takes the Context from launcherAppState.getContext(), else from a public mContext on
   * iconCache, else from a declared mContext made accessible; iconCache must be non-null.
   * Reflection errors from invoke and get propagate to the caller.
   */
  public static void clearStaleIconCache(Object launcherAppState, Object iconCache)
      throws IllegalAccessException, InvocationTargetException {
    Context context;
    if (launcherAppState != null) {
      Method getContext = CompatUtils.findMethod(launcherAppState.getClass(), "getContext");
      Object contextValue;
      if (getContext != null) contextValue = getContext.invoke(launcherAppState);
      else contextValue = null;
      if (contextValue instanceof Context) context = (Context) contextValue;
      else context = null;
    } else {
      context = null;
    }
    if (context == null) {
      // Fall back to the icon cache's own mContext field, public or declared.
      Class<?> cacheClass = iconCache.getClass();
      Object fieldResult;
      try {
        fieldResult = cacheClass.getField("mContext");
      } catch (Throwable e) {
        fieldResult = CompatUtils.toFailure(e);
      }
      // A failure marks the field as absent; mapping it to null lets the declared-field lookup
      // run, since getField sees only public fields.
      Field contextField = (Field) (fieldResult instanceof Failure ? null : fieldResult);
      if (contextField == null) {
        Object declaredResult;
        try {
          declaredResult = cacheClass.getDeclaredField("mContext");
        } catch (Throwable e) {
          declaredResult = CompatUtils.toFailure(e);
        }
        contextField = (Field) (declaredResult instanceof Failure ? null : declaredResult);
        if (contextField != null) contextField.setAccessible(true);
      }
      Object contextValue;
      if (contextField != null) contextValue = contextField.get(iconCache);
      else contextValue = null;
      if (contextValue instanceof Context) context = (Context) contextValue;
      else context = null;
    }
    if (context == null) {
      LogUtils.warnOnce("cache:context", "无法获取 Launcher 上下文，跳过旧图标缓存清理", null);
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences("oicon_module_state", Context.MODE_PRIVATE);
    // Any stored version below 21, including the default 0 on first run, continues; 21 or higher
    // returns without touching the cache.
    if (prefs.getInt("icon_cache_version", 0) >= 21) return;
    Method clear = CompatUtils.findMethod(iconCache.getClass(), "clearIconsCacheAndDb");
    // Returning before the version write means a later call tries the cleanup again.
    if (clear == null) {
      LogUtils.warnOnce("cache:clear-method", "未找到图标缓存清理方法：clearIconsCacheAndDb", null);
      return;
    }
    int resetCount = 0;
    File dbPath = context.getDatabasePath("launcher.db");
    // Without a database file, resetCount stays 0 but the icon cache is still cleared.
    if (dbPath.isFile()) {
      Object dbResult;
      try {
        SQLiteDatabase database =
            SQLiteDatabase.openDatabase(
                dbPath.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        int localResetCount = 0;
        try {
          database.beginTransaction();
          try {
            ContentValues values = new ContentValues();
            values.putNull("icon");
            // Each table is checked in sqlite_master first, because SQLite rejects an update on a
            // table that does not exist; absent tables add nothing.
            Iterator<String> iterator = staleTableNames.iterator();
            while (iterator.hasNext()) {
              String tableName = iterator.next();
              Cursor cursor =
                  database.rawQuery(
                      "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
                      new String[] {tableName});
              boolean exists;
              try {
                exists = cursor.moveToFirst();
              } catch (Throwable queryError) {
                // Closes the cursor while keeping the query error primary, then rethrows it to end
                // the transaction.
                CompatUtils.closeSuppressed(cursor, queryError);
                throw queryError;
              }
              cursor.close();
              if (exists) {
                // Nulls icon on rows with itemType 0 that still hold one, adding the number of
                // changed rows.
                localResetCount +=
                    database.update(
                        tableName, values, "itemType = 0 AND icon IS NOT NULL", null);
              }
            }
            // All table updates commit together; if any throws, endTransaction rolls them all
            // back.
            database.setTransactionSuccessful();
          } finally {
            database.endTransaction();
          }
        } catch (Throwable dbError) {
          CompatUtils.closeSuppressed(database, dbError);
          throw dbError;
        }
        database.close();
        dbResult = localResetCount;
      } catch (Throwable e) {
        dbResult = CompatUtils.toFailure(e);
      }
      Throwable exception = ResultUtils.exceptionOrNull(dbResult);
      if (exception != null) {
        LogUtils.warnOnce("cache:workspace-db", "清理桌面工作区图标缓存失败", exception);
        // A database failure is only warned, counted as zero, and the cleanup continues.
        dbResult = 0;
      }
      resetCount = (int) dbResult;
    }
    // Runs before the version write, so if it throws, version 21 is not stored and the next call
    // repeats the cleanup.
    clear.invoke(iconCache);
    prefs.edit().putInt("icon_cache_version", 21).apply();
    Log.i("OIconDark", "旧图标缓存已清理，将按 OIconDark 规则重建（桌面图标=" + resetCount + "）");
  }

  /**
   * Returns 1 when the getIconCache hook is installed, or 0 when the class or method is missing or
   * installation throws.
   */
  public final int hookLauncherIconCache(OIconDarkModule module, ClassLoader classLoader) {
    Class<?> appStateClass = CompatUtils.loadClassOrNull(classLoader, "com.android.launcher3.LauncherAppState");
    if (appStateClass == null) {
      LogUtils.logWarn("未找到 Launcher 图标缓存入口：com.android.launcher3.LauncherAppState");
      return 0;
    }
    Method getIconCache = CompatUtils.findMethod(appStateClass, "getIconCache");
    if (getIconCache == null) {
      LogUtils.logWarn("未找到 LauncherAppState#getIconCache");
      return 0;
    }
    Object result;
    try {
      XposedInterface.HookBuilder builder =
          module
              .hook(getIconCache)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE);
      // Built with 1 here, unlike the 0 used for the IconDarkHooks builder hooks.
      HookDispatcher dispatcher = new HookDispatcher(1);
      dispatcher.owner = this;
      builder.intercept(dispatcher);
      result = 1;
    } catch (Throwable e) {
      result = CompatUtils.toFailure(e);
    }
    Throwable exception = ResultUtils.exceptionOrNull(result);
    if (exception != null) {
      Log.e("OIconDark", "安装图标缓存 Hook 失败", exception);
      result = 0;
    }
    return (int) result;
  }
}
