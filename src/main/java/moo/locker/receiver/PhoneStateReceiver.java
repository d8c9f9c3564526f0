package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

import moo.locker.backend.BackendConfig;
import moo.locker.backend.LockscreenBackend;
import moo.locker.core.AppCore;
import moo.locker.util.AppUtils;
import moo.locker.util.LockscreenOverlay;
import moo.locker.util.PrefsStore;

/**
 * Hides the lockscreen while the phone rings or a call is active, and restores it once the phone
 * is idle.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    private LockscreenBackend backendManager;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Broadcasts without a state extra are ignored entirely.
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        PrefsStore prefs = new PrefsStore(context);

        if (state != null) {
            AppCore.init(context);
            // Every non-idle state sends phone.ringing when a lockscreen is showing, either here
            // or in the final else.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(String.valueOf(TelephonyManager.CALL_STATE_OFFHOOK))) {

                if (AppUtils.isLockscreenRunning(context)) {
                    context.sendBroadcast(new Intent("phone.ringing"));
                }
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                // On idle, missing permissions or a cleared flag reset the flag and stop the
                // overlay.
                if(!AppUtils.hasAllPermissions(context) || !prefs.getBoolean("is_lockscren_running", false)) {

                    prefs.putBoolean("is_lockscren_running", false);
                    LockscreenOverlay.stopService(context);

                }else{

                    // Set again before the delay so that startLockscreenIfAllowed sees it true.
                    prefs.putBoolean("is_lockscren_running", true);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if(backendManager == null){
                                backendManager = new LockscreenBackend(context);
                            }
                            // Unlike the alarm and screen-off paths, a failed check here does
                            // nothing.
                            if(backendManager.verifyOpenLockscreen(context)) {
                                LockscreenReceiver.startLockscreenIfAllowed(context);
                            }
                        }
                    }, BackendConfig.getReceiverDelay());
                }
            }else {
                if (AppUtils.isLockscreenRunning(context)) {
                    context.sendBroadcast(new Intent("phone.ringing"));
                }
            }
        }
    }

}
