/*
 * Static lookups of strings, text, drawables and colors from one Context stored by setContext.
 * setContext must run before getStringByName, getString, getText or getColor, because they read
 * the static fields; getDrawable instead resolves through the App instance.
 */
package torvito.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import torvito.core.App;

/**
 * Resources util to make it easy to get app resources
 */

public class ResourcesUtil {

    private static Resources resources;
    private static Context context;

    public static void setContext(Context context) {
        ResourcesUtil.context = context;
        resources = context.getResources();
    }

    /**
     * Looks the name up as a string resource in the stored context's package; an identifier of 0
     * means there is no such resource, and then the name itself is returned, so a missing key
     * shows as its own text.
     */
    public static String getStringByName(String name) {
        int resourceId = resources.getIdentifier(name, "string", context.getPackageName());
        if(resourceId != 0) {
            return resources.getString(resourceId);
        }
        return name;
    }

    public static String getString(int id) {
        return context.getString(id);
    }

    public static CharSequence getText(int id) {
        return context.getText(id);
    }

    public static Drawable getDrawable(int resource) {
        return ContextCompat.getDrawable(App.getInstance(), resource);
    }

    /**
     * API 23 and later resolve the color against the stored context's theme; older levels use the
     * theme-less overload.
     */
    public static int getColor(int resource) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(resource, context.getTheme());
        }
        return resources.getColor(resource);
    }
}
