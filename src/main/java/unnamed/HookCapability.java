/*
 * Hook groups that IconHookInstaller installs, each at most once via installedHooks.
 */
package unnamed;

public enum HookCapability {
  ICON_LOADING,
  THEME_ICON_CACHE_BYPASS,
  LAUNCHER_CACHE_RESET,
}
