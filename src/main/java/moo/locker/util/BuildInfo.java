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
}
