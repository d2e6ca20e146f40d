/*
 * Pairs a package name with the capability set to install for it, compared by value over both
 * fields. equals and hashCode dereference packageName, so it must be non-null. The set is kept as
 * passed, so the settings and sidebar profiles hold DEFAULT_CAPABILITIES itself.
 */
package unnamed;

import java.util.Set;

public final class HookProfile {
  public final String packageName;
  public final Set<HookCapability> capabilities;

  public HookProfile(String packageName, Set<HookCapability> capabilities) {
    this.packageName = packageName;
    this.capabilities = capabilities;
  }

  @Override
  public final boolean equals(Object object) {
    if (this == object) return true;
    if (!(object instanceof HookProfile)) return false;
    HookProfile profile = (HookProfile) object;
    if (!this.packageName.equals(profile.packageName)) return false;
    if (!CompatUtils.objectsEqual(this.capabilities, profile.capabilities)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return this.packageName.hashCode() * 31 + this.capabilities.hashCode();
  }

  @Override
  public final String toString() {
    return "HookProfile(packageName=" + this.packageName + ", capabilities=" + this.capabilities + ")";
  }
}
