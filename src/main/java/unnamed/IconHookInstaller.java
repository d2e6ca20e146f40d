/*
 * Chooses which hook capabilities to install for a package and installs each one at most once
 * across calls. installHooksFor maps three package names to profiles; the launcher gets
 * LAUNCHER_CACHE_RESET on top of the defaults, and any other package returns with nothing done.
 * Under LOCK, it calls installHook for each capability not yet in installedHooks. A capability is
 * recorded only when its installer reports a positive count, and the method then logs a summary or
 * a one-time warning. installHook routes each capability to its installer and turns any thrown
 * error into a count of zero.
 */
package unnamed;

import android.util.Log;

import com.peltenia.oicon.OIconDarkModule;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class IconHookInstaller {
  public static final Object LOCK = new Object();
  /**
   * Guarded by LOCK; a capability enters only after a positive hook count, so one that installed
   * nothing is tried again on a later call.
   */
  public static final EnumSet<HookCapability> installedHooks = EnumSet.noneOf(HookCapability.class);

  public static void installHooksFor(OIconDarkModule module, ClassLoader classLoader, String packageName)
      throws IOException {
    Set<HookCapability> capabilities = DefaultCapabilities.DEFAULT_CAPABILITIES;
    HookProfile hookProfile = null;
    switch (packageName) {
      case "com.coloros.smartsidebar":
        {
          hookProfile = new HookProfile(packageName, capabilities);
          break;
        }

      case "com.android.settings":
        {
          hookProfile = new HookProfile(packageName, capabilities);
          break;
        }

      case "com.android.launcher":
        {
          // Capacity for the defaults plus one extra capability.
          int size = capabilities.size();
          // With two defaults this is 3, which is not below 3, so it becomes (int)(3 / 0.75 + 1) =
          // 5.
          int initialCapacity = size + 1;
          if (initialCapacity >= 0) {
            if (initialCapacity < 3) {
              initialCapacity = size + 2;
            } else if (initialCapacity < 1073741824) {
              initialCapacity = (int) (initialCapacity / 0.75F + 1.0F);
            } else {
              initialCapacity = Integer.MAX_VALUE;
            }
          }
          LinkedHashSet<HookCapability> launcherCapabilities = new LinkedHashSet<>(initialCapacity);
          launcherCapabilities.addAll(capabilities);
          launcherCapabilities.add(HookCapability.LAUNCHER_CACHE_RESET);
          hookProfile = new HookProfile(packageName, launcherCapabilities);
          break;
        }

      default:
        {
          break;
        }
    }
    if (hookProfile == null) return;
    synchronized (LOCK) {
      LinkedHashMap<HookCapability, Integer> installed = new LinkedHashMap<>();
      Iterator<HookCapability> iterator = hookProfile.capabilities.iterator();
      while (iterator.hasNext()) {
        HookCapability capability = iterator.next();
        // A capability installed earlier for another package is skipped, so ICON_LOADING installed
        // for settings is not hooked again for the launcher.
        if (installedHooks.contains(capability)) continue;
        int hookCount = installHook(module, classLoader, packageName, capability);
        // Zero means nothing was hooked; leaving the capability out of installedHooks allows a
        // retry.
        if (hookCount <= 0) continue;
        installedHooks.add(capability);
        installed.put(capability, hookCount);
      }
      if (!installed.isEmpty()) {
        // formatInstalledEntry turns each entry into text such as ICON_LOADING=3, joined with a
        // full-width comma.
        String summary =
            CollectionUtils.joinEntries(
                installed.entrySet(),
                "，",
                IconHookInstaller::formatInstalledEntry,
                30);
        Log.i("OIconDark", hookProfile.packageName + " Hook 安装完成：" + summary);
        return;
      }
      // Reached only when this call installed nothing new; warns once per package if any requested
      // capability is still missing, and stays silent when all were installed earlier.
      Set<HookCapability> capabilitiesSet = hookProfile.capabilities;
      if (capabilitiesSet.isEmpty()) return;
      Iterator<HookCapability> requestedIterator = capabilitiesSet.iterator();
      while (requestedIterator.hasNext()) {
        HookCapability capability = requestedIterator.next();
        if (!installedHooks.contains(capability)) {
          LogUtils.warnOnce(
              "install:no-hooks:" + hookProfile.packageName, "未安装任何 Hook，当前 ColorOS 版本可能不兼容", null);
          return;
        }
      }
    }
  }

  /**
   * Returns the installer's hook count, or 0 after logging with a capability-specific label when
   * the installer throws.
   */
  public static int installHook(OIconDarkModule module, ClassLoader classLoader, String packageName, HookCapability capability) {
    String label;
    Object result;
    try {
      int hookCount;
      switch (capability) {
        case ICON_LOADING:
          hookCount = IconDarkHooks.INSTANCE.hookColorOsIconLoader(module, classLoader);
          break;
        case THEME_ICON_CACHE_BYPASS:
          hookCount = ThemeCacheBypassInstaller.instance.install(module, classLoader);
          break;
        case LAUNCHER_CACHE_RESET:
          hookCount = LauncherIconCache.INSTANCE.hookLauncherIconCache(module, classLoader);
          break;
        default:
          throw new UnmatchedBranchException();
      }
      result = hookCount;
    } catch (Throwable e) {
      result = CompatUtils.toFailure(e);
    }
    Throwable exception = ResultUtils.exceptionOrNull(result);
    if (exception != null) {
      switch (capability) {
        case ICON_LOADING:
          label = "图标";
          break;
        case THEME_ICON_CACHE_BYPASS:
          label = "主题缓存";
          break;
        case LAUNCHER_CACHE_RESET:
          label = "桌面缓存";
          break;
        default:
          throw new UnmatchedBranchException();
      }
      Log.e("OIconDark", "安装" + label + " Hook 失败：" + packageName, exception);
      // Zero keeps the caller from adding the capability to installedHooks.
      return 0;
    }
    return ((Number) result).intValue();
  }

  private static CharSequence formatInstalledEntry(Map.Entry entry) {
    return entry.getKey() + "=" + ((Number) entry.getValue()).intValue();
  }
}
