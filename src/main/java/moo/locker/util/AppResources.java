package moo.locker.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class AppResources {

    private static Context appContext;
    private static Resources resources;

    /**
     * Must run before any getter, since they dereference these fields.
     */
    public static void init(Context context) {
        appContext = context;
        resources = context.getResources();
    }

    public static String getString(int resId) {
        return appContext.getString(resId);
    }

    public static CharSequence getText(int resId) {
        return appContext.getText(resId);
    }

    public static int getColor(int resId) {
        int color;
        // The theme-aware overload exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          color = resources.getColor(resId, appContext.getTheme());
        } else {
          //noinspection deprecation
          color = resources.getColor(resId);
        }
        return color;
    }
}
