// Stand-in for OneSignal's OSNotificationPayload.
package com.onesignal;

import org.json.JSONObject;

import java.util.List;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
    public List<ActionButton> actionButtons;

    public static class ActionButton {
        public String id;
        public String text;
    }
}
