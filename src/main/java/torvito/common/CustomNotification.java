/*
 * Builds and posts a vibrating big-text notification that opens the given intent when tapped and
 * cancels itself when tapped. On Android O and later it first creates a high-importance channel
 * named from the app name and posts on that channel, so the channel_id argument is replaced there;
 * below O the passed id is used as given. Each call takes its notification id from
 * Utils.getNotificationId.
 */
package torvito.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

public class CustomNotification {
    public static void show(Context context, String channel_id, String title, String msg, Intent intent) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
        String channel;
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = Utils.getAppName() + "_channel";
            channel_id = Utils.getAppName() + "_channel_sync";
            String description = Utils.getAppName() + "_syncing_channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channel_id, channel, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            // These are millisecond durations in Android's vibration pattern format, where entries
            // alternate between off and on, starting with a delay.
            mChannel.setVibrationPattern(new long[]{
                    100,
                    200,
                    300,
                    400,
                    500,
                    400,
                    300,
                    200,
                    400
            });
            // Calling this again with an existing channel id updates that channel's name and
            // description instead of adding a second channel.
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // setPriority takes effect below O; from O on, the channel's IMPORTANCE_HIGH decides how
        // the notification is shown.
        Notification summaryNotification = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setColor(ResourcesUtil.getColor(R.color.notification_accent_color))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setPriority(4)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis())
                .build();

        // NEW_TASK is required when starting an activity from a context that may not be an
        // activity; CLEAR_TOP with SINGLE_TOP reuses a matching activity already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent whose
        // extras are replaced by the latest intent, so earlier notifications open with the newest
        // extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        summaryNotification.contentIntent = resultPendingIntent;
        summaryNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(Utils.getNotificationId(), summaryNotification);
    }
}
