/*
 * Installs hooks on the ColorOS icon loader and reads its theme state by reflection.
 * hookColorOsIconLoader resolves OplusUXIconLoaderImpl and stores three of its methods in static
 * fields. It then hooks DefaultStyle.tryLoadThemeIcon with a ReentryGuardHooker and hooks two
 * adaptive-icon builder methods through HookDispatcher, adding one to the count for each hook
 * installed. isDarkIconsActive depends on those stored methods, so it returns false until
 * hookColorOsIconLoader has found isDarkModeEnable. Hook-install failures are logged and counted
 * as zero rather than rethrown.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.peltenia.oicon.OIconDarkModule;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

public final class IconDarkHooks {
  public static volatile Object cachedLoader;
  /**
   * Reflected no-argument loader methods, assigned by hookColorOsIconLoader; each stays null
   * before that call or when lookup fails, and invokeBooleanState then reports null.
   */
  public static Method getLoaderMethod;
  public static Method isDarkModeEnableMethod;
  public static Method isThemeDefaultMethod;
  public static final IconDarkHooks INSTANCE = new IconDarkHooks();
  public static final ThreadLocal<Integer> reentryDepth = new ThreadLocal<>();

  /**
   * True only when both isDarkModeEnable and isThemeDefault return Boolean.TRUE on state; for
   * example dark mode true with a non-default theme gives false, and a null state, missing method,
   * non-boolean result or thrown call also gives false.
   */
  public static boolean isDarkIconsActive(Object state) {
    if (state == null) return false;
    Boolean isDarkModeEnable = invokeBooleanState(state, isDarkModeEnableMethod);
    if (isDarkModeEnable == null || !isDarkModeEnable) return false;
    Boolean isThemeDefault = invokeBooleanState(state, isThemeDefaultMethod);
    if (isThemeDefault != null && isThemeDefault && isDarkModeEnable) return true;
    return false;
  }

  /**
   * Returns null for a missing method, a non-Boolean return or a thrown call, so callers see
   * three-valued state; the type case and the failure case warn under different keys, once per
   * method name each.
   */
  public static Boolean invokeBooleanState(Object owner, Method method) {
    if (method == null) return null;
    Object result;
    try {
      Object value = method.invoke(owner);
      if (value instanceof Boolean) result = value;
      else result = null;
    } catch (Throwable e) {
      // Wrapping the error lets exceptionOrNull pick it out below instead of it escaping.
      result = CompatUtils.toFailure(e);
    }
    Throwable exception = ResultUtils.exceptionOrNull(result);
    if (exception == null) {
      // With no exception, result holds either a Boolean or null, never a failure object.
      Boolean value = (Boolean) result;
      if (value == null)
        LogUtils.warnOnce(
            "coloros:state:" + method.getName() + ":type",
            "读取图标主题状态返回非布尔值：" + method.getName(),
            null);
      return value;
    }
    LogUtils.warnOnce(
        "coloros:state:" + method.getName(),
        "读取图标主题状态失败：" + method.getName(),
        exception);
    return null;
  }

  /**
   * Looks up methodName taking (Resources, Drawable, Drawable, Drawable, flag, flag) and returns 1
   * when the hook is installed, or 0 when the method is absent or installation throws.
   */
  public final int hookIconBuilder(
      OIconDarkModule module, Class<?> loaderClass, String methodName, boolean intFlags) {
    // The third-party variant takes int flags, the system variant boolean flags.
    Class<?> flagType;
    if (intFlags) flagType = int.class;
    else flagType = boolean.class;
    Method builderMethod =
        CompatUtils.findMethod(
            loaderClass,
            methodName,
            Resources.class,
            Drawable.class,
            Drawable.class,
            Drawable.class,
            flagType,
            flagType);
    if (builderMethod == null) {
      LogUtils.logWarn("未找到图标组装方法：" + methodName);
      return 0;
    }
    Object hookResult;
    try {
      XposedInterface.HookBuilder builder =
          module
              .hook(builderMethod)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE);
      // The dispatcher is built with 0 here, where LauncherIconCache uses 1, and receives this
      // instance as owner.
      HookDispatcher dispatcher = new HookDispatcher(0);
      dispatcher.owner = this;
      builder.intercept(dispatcher);
      // Boxed so success and failure share one Object slot; the final cast yields 1 on success or
      // the 0 set after a failure.
      hookResult = 1;
    } catch (Throwable e) {
      hookResult = CompatUtils.toFailure(e);
    }
    Throwable hookException = ResultUtils.exceptionOrNull(hookResult);
    if (hookException != null) {
      Log.e("OIconDark", "安装图标组装 Hook 失败：" + methodName, hookException);
      hookResult = 0;
    }
    return (int) hookResult;
  }

  /**
   * Returns between 0 and 3 hooks: tryLoadThemeIcon plus the two builders. For example, if
   * DefaultStyle is missing but both builders are found, the result is 2. A missing loader class
   * returns 0 early and leaves the static methods untouched.
   */
  public final int hookColorOsIconLoader(OIconDarkModule module, ClassLoader classLoader) {
    Class<?> loaderClass =
        CompatUtils.loadClassOrNull(classLoader, "android.app.OplusUXIconLoaderImpl");
    if (loaderClass == null) {
      LogUtils.logWarn("未找到 ColorOS 图标加载器：android.app.OplusUXIconLoaderImpl");
      return 0;
    }
    // Stored before any hook is installed so isDarkIconsActive can use them; a missing method only
    // warns and does not stop installation.
    isDarkModeEnableMethod = CompatUtils.findMethod(loaderClass, "isDarkModeEnable");
    isThemeDefaultMethod = CompatUtils.findMethod(loaderClass, "isThemeDefault");
    getLoaderMethod = CompatUtils.findMethod(loaderClass, "getLoader");
    if (isDarkModeEnableMethod == null)
      LogUtils.warnOnce(
          "coloros:isDarkModeEnable",
          "未找到 ColorOS 图标状态方法：isDarkModeEnable，将无法判断是否接管",
          null);
    if (isThemeDefaultMethod == null)
      LogUtils.warnOnce(
          "coloros:isThemeDefault",
          "未找到 ColorOS 图标主题方法：isThemeDefault，将无法判断是否接管",
          null);
    if (getLoaderMethod == null)
      LogUtils.warnOnce(
          "coloros:getLoader",
          "未找到 ColorOS 图标加载器实例方法：getLoader，旧主题缓存绕过不可用",
          null);
    Class<?> defaultStyleClass =
        CompatUtils.loadClassOrNull(classLoader, "android.app.uxicons.style.DefaultStyle");
    int hookCount;
    if (defaultStyleClass == null) {
      LogUtils.logWarn("未找到图标样式基类：android.app.uxicons.style.DefaultStyle");
      hookCount = 0;
    } else {
      Class<?> iconLoadContextClass =
          CompatUtils.loadClassOrNull(classLoader, "android.app.uxicons.UxIconLoadContext");
      if (iconLoadContextClass == null) {
        LogUtils.logWarn("未找到图标加载上下文：android.app.uxicons.UxIconLoadContext");
        hookCount = 0;
      } else {
        // Expected signature is (loader class, UxIconLoadContext, Drawable).
        Method tryLoadThemeIcon =
            CompatUtils.findMethod(
                defaultStyleClass,
                "tryLoadThemeIcon",
                loaderClass,
                iconLoadContextClass,
                Drawable.class);
        if (tryLoadThemeIcon != null) {
          Object installResult;
          try {
            module
                .hook(tryLoadThemeIcon)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(new ReentryGuardHooker());
            installResult = 1;
          } catch (Throwable e) {
            installResult = CompatUtils.toFailure(e);
          }
          Throwable installException = ResultUtils.exceptionOrNull(installResult);
          if (installException != null) {
            Log.e("OIconDark", "安装系统主题图标保护 Hook 失败", installException);
            installResult = 0;
          }
          hookCount = (int) installResult;
        } else {
          LogUtils.logWarn("未找到系统主题图标加载方法：tryLoadThemeIcon");
          hookCount = 0;
        }
      }
    }
    // Builders are hooked whatever happened with tryLoadThemeIcon, so their counts add to 0 or 1
    // from above.
    hookCount +=
        hookIconBuilder(module, loaderClass, "buildAdaptiveIconDrawable", /* intFlags= */ false);
    hookCount +=
        hookIconBuilder(
            module, loaderClass, "buildAdaptiveIconDrawableForThirdParty", /* intFlags= */ true);
    return hookCount;
  }
}
