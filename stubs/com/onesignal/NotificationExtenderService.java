// Stand-in for OneSignal's NotificationExtenderService. It takes a push from the intent extra
// "json_payload" in OneSignal's payload format (title, alert, custom.a = additional data,
// o = [{i: button id, n: text}]), hands it to onNotificationProcessing, and shows it if asked to.
// A tap on the shown notification or one of its buttons goes to NotificationOpenedReceiver.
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
    private String jsonPayload;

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
            current = new OSNotificationReceivedResult();
            current.payload = parse(jsonPayload);
            this.jsonPayload = jsonPayload;
            // false asks for the notification to be shown as it is.
            if (!onNotificationProcessing(current)) {
                displayNotification(null);
            }
        } catch (JSONException e) {
            Log.e("OneSignal", "Bad push payload", e);
        }
    }

    static OSNotificationPayload parse(String jsonPayload) throws JSONException {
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
        return payload;
    }

    private PendingIntent openIntent(int requestCode, String actionId) {
        Intent open = new Intent(this, NotificationOpenedReceiver.class)
                .putExtra("json_payload", jsonPayload)
                .putExtra("action_id", actionId);
        return PendingIntent.getBroadcast(this, requestCode, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void displayNotification(OverrideSettings overrideSettings) {
        OSNotificationPayload payload = current.payload;
        int id = (int) System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "onesignal")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setContentIntent(openIntent(id, null));
        for (int i = 0; i < payload.actionButtons.size(); i++) {
            builder.addAction(0, payload.actionButtons.get(i).text, openIntent(id + i + 1, payload.actionButtons.get(i).id));
        }
        if (overrideSettings != null && overrideSettings.extender != null) {
            builder.extend(overrideSettings.extender);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("onesignal", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, builder.build());
    }

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }
}
