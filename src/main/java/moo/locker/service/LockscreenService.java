package moo.locker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.AppUtils;

/**
 * Keeps the lock screen armed: while it runs, screen-off broadcasts reach LockscreenReceiver.
 * Started from the background on 26+, it runs in the foreground.
 */
public class LockscreenService extends Service {

    private static final int NOTIFICATION_ID = 222;
    private static final String CHANNEL_ID = "lockscreen";
    private LockscreenReceiver screenOffReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenOffReceiver = new LockscreenReceiver();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("service_is_background", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, AppUtils.getAppName(this), NotificationManager.IMPORTANCE_MIN));
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle(AppUtils.getAppName(this))
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }
}
