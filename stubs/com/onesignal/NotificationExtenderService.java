// Stand-in for OneSignal's NotificationExtenderService. It takes a push from the intent extra
// "json_payload" in OneSignal's payload format (title, alert, custom.a = additional data,
// o = [{i: button id, n: text}]), hands it to onNotificationProcessing, and shows it if asked to.
package com.onesignal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public abstract class NotificationExtenderService extends IntentService {
    private OSNotificationReceivedResult current;

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    protected void onHandleIntent(Intent intent) {
        String jsonPayload = intent == null ? null : intent.getStringExtra("json_payload");
        if (jsonPayload == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonPayload);
            OSNotificationPayload payload = new OSNotificationPayload();
            payload.title = json.optString("title", null);
            payload.body = json.optString("alert", null);
            JSONObject custom = new JSONObject(json.optString("custom", "{}"));
            payload.additionalData = custom.optJSONObject("a");
            JSONArray buttons = new JSONArray(json.optString("o", "[]"));
            payload.actionButtons = new ArrayList<>();
            for (int i = 0; i < buttons.length(); i++) {
                OSNotificationPayload.ActionButton button = new OSNotificationPayload.ActionButton();
                button.id = buttons.getJSONObject(i).optString("i");
                button.text = buttons.getJSONObject(i).optString("n");
                payload.actionButtons.add(button);
            }
            current = new OSNotificationReceivedResult();
            current.payload = payload;
            // false asks for the notification to be shown as it is.
            if (!onNotificationProcessing(current)) {
                displayNotification(null);
            }
        } catch (JSONException e) {
            Log.e("OneSignal", "Bad push payload", e);
        }
    }

    protected void displayNotification(OverrideSettings overrideSettings) {
        OSNotificationPayload payload = current.payload;
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "onesignal")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setContentIntent(launch == null ? null
                        : PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        for (OSNotificationPayload.ActionButton button : payload.actionButtons) {
            builder.addAction(0, button.text, null);
        }
        if (overrideSettings != null && overrideSettings.extender != null) {
            builder.extend(overrideSettings.extender);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("onesignal", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }
}
