package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import moo.locker.backend.BackendConfig;
import moo.locker.backend.LockscreenBackend;
import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.util.AppUtils;
import moo.locker.util.LockscreenOverlay;
import moo.locker.util.PrefsStore;

/**
 * Hides the lockscreen while a clock alarm sounds and brings it back once the alarm ends.
 */
public class AlarmStateReceiver extends BroadcastReceiver {

    private LockscreenBackend backendManager;

    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();
        // Initialised on every broadcast, since a receiver can run in a process where nothing else
        // has started.
        AppCore.init(context);
        Logger.log("ALARM:action:" + action);

        PrefsStore prefs = new PrefsStore(context);

        if (action.equals("com.android.deskclock.ALARM_ALERT")) {

            if (AppUtils.isLockscreenRunning(context)) {
                context.sendBroadcast(new Intent("phone.ringing"));
            }
            // Clearing the flag makes any lockscreen launch that checks it do nothing until it is
            // set again.
            prefs.putBoolean("is_lockscren_running", false);
        }


        if (action.equals("com.android.deskclock.ALARM_DONE") ||
                action.equals("com.android.deskclock.ALARM_DISMISS") ||
                action.equals("com.android.deskclock.ALARM_SNOOZE")) {
            Logger.log("Utils.hasPermission(context):" + AppUtils.hasAllPermissions(context));
            // Without all permissions the overlay service is stopped and the flag stays false.
            if (!AppUtils.hasAllPermissions(context)) {
                LockscreenOverlay.stopService(context);
                prefs.putBoolean("is_lockscren_running", false);
            } else {
                // Set before the delayed task, because startLockscreenIfAllowed opens the
                // lockscreen only when this flag is true.
                prefs.putBoolean("is_lockscren_running", true);
                // onReceive runs on the main thread, so this task runs there after
                // BackendConfig.getReceiverDelay() milliseconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (backendManager == null) {
                            backendManager = new LockscreenBackend(context);
                        }
                        // When the check fails, disableInvalidItems runs instead and no lockscreen
                        // opens.
                        if (backendManager.verifyOpenLockscreen(context)) {
                            LockscreenReceiver.startLockscreenIfAllowed(context);
                        } else {
                            backendManager.disableInvalidItems(context);
                        }
                    }
                }, BackendConfig.getReceiverDelay());
            }
        }
    }

}
