// Stand-in for the OneSignal push SDK (3.x API). No push server is reached: tags are only logged
// and the device gets a local player id.
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class OneSignal {
    private static final String TAG = "OneSignal";
    private static final String userId = UUID.randomUUID().toString();
    static NotificationOpenedHandler notificationOpenedHandler;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void setSubscription(boolean enable) {
        Log.d(TAG, "subscription:" + enable);
    }

    public static void sendTag(String key, String value) {
        Log.d(TAG, "tag:" + key + "=" + value);
    }

    public static void sendTags(String jsonString) {
        Log.d(TAG, "tags:" + jsonString);
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // There is no push registration id without a push server.
                handler.idsAvailable(userId, null);
            }
        });
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState();
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public void init() {
        }
    }
}
