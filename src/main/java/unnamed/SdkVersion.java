/*
 * The device's SDK level, read once from Build.VERSION; null where it cannot be known.
 */
package unnamed;

import android.os.Build;

public abstract class SdkVersion {
  public static final Integer sdkVersion = readSdkVersion();

  private static Integer readSdkVersion() {
    try {
      return Build.VERSION.SDK_INT;
    } catch (Throwable e) {
      return null;
    }
  }
}
