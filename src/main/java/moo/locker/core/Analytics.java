package moo.locker.core;

import android.content.Context;

import java.util.LinkedHashMap;

import moo.locker.LockManager;

/**
 * Screen and event tracking under the GA id the hub set; the hits go to the log.
 */
public class Analytics {

    private static String trackingId;

    public static void init(Context context) {
        trackingId = LockManager.getGaId(context);
    }

    public static void trackScreen(String screenName) {
        Logger.log("Analytics " + trackingId + " screen:" + screenName);
    }

    public static void trackEvent(String eventName, LinkedHashMap<String, String> properties) {
        Logger.log("Analytics " + trackingId + " event:" + eventName + " " + properties);
    }

    public static void logEvent(String category, String action, String label) {
        Logger.log("Analytics " + trackingId + " event:" + category + "/" + action + "/" + label);
    }
}
