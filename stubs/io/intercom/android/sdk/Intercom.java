// Stand-in for the Intercom Android SDK's Intercom client: support chat can't be reached here, so
// users and events are only logged.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {
    private static final String TAG = "Intercom";
    public static final Visibility GONE = Visibility.GONE;
    private static final Intercom client = new Intercom();

    public enum Visibility {
        VISIBLE,
        GONE
    }

    public static Intercom client() {
        return client;
    }

    public void registerUnidentifiedUser() {
        Log.d(TAG, "registerUnidentifiedUser");
    }

    public void registerIdentifiedUser(Registration registration) {
        Log.d(TAG, "registerIdentifiedUser:" + registration.getUserId());
    }

    public void updateUser(UserAttributes userAttributes) {
        Log.d(TAG, "updateUser:" + userAttributes.getAttributes());
    }

    public void logEvent(String eventName, Map<String, ?> metaData) {
        Log.d(TAG, "logEvent:" + eventName + " " + metaData);
    }

    public void handlePushMessage() {
    }

    public void setLauncherVisibility(Visibility visibility) {
    }

    public void displayConversationsList() {
        Log.d(TAG, "displayConversationsList: no support chat here");
    }

    public void reset() {
        Log.d(TAG, "reset");
    }
}
