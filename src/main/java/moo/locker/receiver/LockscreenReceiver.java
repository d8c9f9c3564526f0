package moo.locker.receiver;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import java.lang.reflect.Method;

import moo.locker.activity.LockScreenActivity;
import moo.locker.activity.PermissionActivity;
import moo.locker.backend.BackendConfig;
import moo.locker.backend.LockscreenBackend;
import moo.locker.core.AppCore;
import moo.locker.util.AppUtils;
import moo.locker.util.DeviceCompat;
import moo.locker.util.LockscreenOverlay;
import moo.locker.util.PrefsStore;

/**
 * Opens the lockscreen after boot or screen-off, provided permissions are granted and the running
 * flag is set.
 */
public class LockscreenReceiver extends BroadcastReceiver {

    private LockscreenBackend backendManager;

    /**
     * Three gates apply: device support, overlay permission on API 23 and above, and the stored
     * running flag. An unsupported device gets PermissionActivity instead.
     */
    public static void startLockscreenIfAllowed(Context context) {

        if(isLockscreenSupported()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (hasOverlayPermission()) {

                    PrefsStore prefs = new PrefsStore(context);
                    if (prefs.getBoolean("is_lockscren_running", false)) {
                        Intent intent = new Intent(context, LockScreenActivity.class);
                        // Both branches use the same launch flags. Keep them in step.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);

                    }
                }
            } else {
                // Below API 23 there is no overlay permission to check, so only the running flag
                // matters.
                PrefsStore prefs = new PrefsStore(context);
                if (prefs.getBoolean("is_lockscren_running", false)) {
                    Intent intent = new Intent(context, LockScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(intent);
                }
            }
        }else {
            Intent intent = new Intent(context, PermissionActivity.class);
            // NEW_TASK is required because the context passed in need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

        @Override
        public void onReceive(final Context context, Intent intent) {

        final String action = intent.getAction();

        // AppCore must be set, because hasOverlayPermission and isLockscreenSupported read
        // AppCore.getContext().
        if (AppCore.getContext() == null) {
            AppCore.init(context);
        }

        PrefsStore prefs = new PrefsStore(context);

        // Missing permissions or a cleared flag stop the overlay service, whatever the action.
        if (!AppUtils.hasAllPermissions(context) || !prefs.getBoolean("is_lockscren_running", false)) {

            LockscreenOverlay.stopService(context);
        } else {

            // Any other action does nothing beyond the check above.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_SCREEN_OFF)) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(backendManager == null){
                            backendManager = new LockscreenBackend(context);
                        }

                        // After boot, a failed check starts the overlay service. After screen-off,
                        // it disables invalid items instead.
                        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {

                            if(backendManager.verifyOpenLockscreen(context)) {
                                startLockscreenIfAllowed(context);
                            } else {
                                LockscreenOverlay.startService(context, true);
                            }
                        }else if(action.equals(Intent.ACTION_SCREEN_OFF)){

                            if(backendManager.verifyOpenLockscreen(context)) {
                                startLockscreenIfAllowed(context);
                            }else{
                                backendManager.disableInvalidItems(context);
                            }

                        }
                    }
                }, BackendConfig.getReceiverDelay());
            }
        }
    }

    /**
     * Called only on API 23 and above, where Settings.canDrawOverlays exists.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasOverlayPermission(){
        return Settings.canDrawOverlays(AppCore.getContext());
    }

    /**
     * Only incompatible devices from one manufacturer are checked. Every other device counts as
     * supported without a check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isLockscreenSupported(){

        boolean isSupported = false;
        String model = Build.MODEL;
        if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && !DeviceCompat.isCompatible()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // checkAppOp returns false on any failure, so a failure counts as unsupported.
                isSupported = checkAppOp(24);
            } else {
                // Below API 19 the answer comes from one bit of the application info flags.
                isSupported = (AppCore.getContext().getApplicationInfo().flags & 0x8000000) != 0;
            }
        }else{
            isSupported = true;
        }
        return isSupported;
    }

    /**
     * Calls AppOpsManager.checkOp through reflection with the op, the calling uid and this package
     * name. Only MODE_ALLOWED gives true. Any other mode, a reflection error, or an API below 19
     * gives false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkAppOp(int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) AppCore.getContext().getSystemService(
                    Context.APP_OPS_SERVICE);
            try {
                Method m = AppOpsManager.class.getMethod("checkOp", new Class[]{Integer.TYPE,
                        Integer.TYPE,
                        String.class});
                int result = (Integer) m.invoke(manager, op, Binder.getCallingUid(),
                        AppCore.getContext().getApplicationContext().getPackageName());
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                // reflection failed: treat the operation as not allowed
            }
        }
        return false;
    }

}
