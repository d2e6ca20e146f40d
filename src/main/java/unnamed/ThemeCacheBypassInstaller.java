/*
 * Hooks the theme icon cache lookup with a HookDispatcher of kind 2. That dispatcher records
 * name#density keys here the first time it sends an unprocessed cached icon past the cache.
 */
package unnamed;

import android.util.Log;

import com.peltenia.oicon.OIconDarkModule;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ThemeCacheBypassInstaller {
    public static final ThemeCacheBypassInstaller instance = new ThemeCacheBypassInstaller();
    /**
     * Keys have the form name + "#" + density; a concurrent set, so add decides the first lookup
     * atomically across threads. Nothing here removes entries.
     */
    public static final Set<String> bypassedKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Hooks the theme icon cache lookup; returns the number of hooks installed
    public final int install(OIconDarkModule module, ClassLoader loader) {
        Class<?> extClass = CompatUtils.loadClassOrNull(loader, "android.app.UxIconPackageManagerExt");
        if (extClass == null) {
            LogUtils.logWarn("未找到主题图标缓存扩展：android.app.UxIconPackageManagerExt");
            return 0;
        }
        // Only the overload taking (String, int) is accepted; a missing class or method yields 0
        // with a warning, not an exception.
        Method method = CompatUtils.findMethod(extClass, "getCachedIconForThemeHelper", String.class, int.class);
        if (method == null) {
            LogUtils.logWarn("未找到主题图标缓存读取方法：getCachedIconForThemeHelper");
            return 0;
        }
        int installed;
        try {
            XposedInterface.HookBuilder builder = module.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE);
            // Kind 2 has no case of its own in HookDispatcher, so its default branch handles this
            // hook.
            HookDispatcher hooker = new HookDispatcher(2);
            hooker.owner = this;
            builder.intercept(hooker);
            installed = 1;
        } catch (Throwable e) {
            Log.e("OIconDark", "安装主题图标缓存绕过 Hook 失败", e);
            installed = 0;
        }
        return installed;
    }
}
