// Stand-in for the Fyber SDK's DeviceUtils.
package com.fyber.utils;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {

    public static boolean isApiLevel14OrAbove() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static void init(Context context) {
    }
}
