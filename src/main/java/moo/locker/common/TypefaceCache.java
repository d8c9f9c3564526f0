/*
 * Keeps typefaces loaded from the app assets in one process-wide table keyed by asset path. After
 * the first successful load, each path is served from memory.
 */
package moo.locker.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
    private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(String name, Context context) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                // A failed load returns null and caches nothing, so the next call tries the asset
                // again.
                return null;
            }
            cache.put(name, typeface);
        }
        return typeface;
    }
}
