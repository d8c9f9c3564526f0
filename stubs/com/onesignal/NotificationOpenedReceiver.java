// Stand-in for OneSignal's NotificationOpenedReceiver: a tap on a notification shown by the
// NotificationExtenderService stand-in (or on one of its buttons) goes to the handler set with
// setNotificationOpenedHandler, or opens the app when there is none.
package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

public class NotificationOpenedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.action = new OSNotificationAction();
        try {
            result.notification.payload = NotificationExtenderService.parse(intent.getStringExtra("json_payload"));
        } catch (JSONException e) {
            Log.e("OneSignal", "Bad push payload", e);
            return;
        }
        result.action.actionID = intent.getStringExtra("action_id");
        result.action.type = result.action.actionID == null
                ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken;
        if (OneSignal.notificationOpenedHandler != null) {
            OneSignal.notificationOpenedHandler.notificationOpened(result);
        } else {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
