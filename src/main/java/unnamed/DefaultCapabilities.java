/*
 * Capability set used as the base for every profile: ICON_LOADING then THEME_ICON_CACHE_BYPASS, in
 * the insertion order LinkedHashSet keeps.
 */
package unnamed;

import java.util.LinkedHashSet;

public abstract class DefaultCapabilities {
  public static final LinkedHashSet<HookCapability> DEFAULT_CAPABILITIES;
  static {
    HookCapability[] defaults = {HookCapability.ICON_LOADING, HookCapability.THEME_ICON_CACHE_BYPASS};
    LinkedHashSet<HookCapability> set = new LinkedHashSet<>(3);
    for (int i = 0; i < defaults.length; i++) {
      set.add(defaults[i]);
    }
    DEFAULT_CAPABILITIES = set;
  }
}
