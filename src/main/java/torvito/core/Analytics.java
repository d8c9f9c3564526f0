package torvito.core;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

/**
 * Screens, events and errors, logged as Facebook app events.
 */
public class Analytics {
    private static AppEventsLogger facebookLogger;

    public static synchronized AppEventsLogger getFacebookLogger() {
        if (facebookLogger == null) {
            facebookLogger = AppEventsLogger.newLogger(App.getInstance());
        }
        return facebookLogger;
    }

    public static void trackScreen(String screen) {
        Bundle params = new Bundle();
        params.putString("screen", screen);
        getFacebookLogger().logEvent("screen_view", params);
    }

    public static void trackScreenWithParams(String screen, Map<String, String> extras) {
        Bundle params = new Bundle();
        params.putString("screen", screen);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            params.putString(extra.getKey(), extra.getValue());
        }
        getFacebookLogger().logEvent("screen_view", params);
    }

    public static void trackEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        getFacebookLogger().logEvent(category, params);
    }

    public static void trackExceptionEvent(String category, String action, String label) {
        Logger.info(category + " " + action + ": " + label);
        trackEvent(category, action, label);
    }

    public static void logException(Throwable throwable) {
        trackExceptionEvent("Exception", throwable.getClass().getSimpleName(), String.valueOf(throwable.getMessage()));
    }
}
