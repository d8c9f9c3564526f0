package moo.locker.util;

import android.os.Build;

/**
 * Thin wrapper over the system build fingerprint.
 */
public class BuildInfo {
  private static int cachedValue = -1;

  public static String getFingerprint() {
    return Build.FINGERPRINT;
  }

  /**
   * Checked once from the build properties; -1 means not yet checked.
   */
  public static boolean isEmulator() {
    if (cachedValue == -1) {
      boolean emulator = Build.FINGERPRINT.startsWith("generic")
          || Build.FINGERPRINT.startsWith("unknown")
          || Build.MODEL.contains("google_sdk")
          || Build.MODEL.contains("Emulator")
          || Build.MODEL.contains("Android SDK built for")
          || Build.MANUFACTURER.contains("Genymotion")
          || Build.HARDWARE.contains("goldfish")
          || Build.HARDWARE.contains("ranchu")
          || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
      cachedValue = emulator ? 1 : 0;
    }
    return cachedValue == 1;
  }
}
