/*
 * Connects a host app to the lockscreen: it stores identifiers, walks the user through runtime and
 * overlay permissions, starts and stops the overlay service, and sets up the optional PIN lock.
 * Almost all state sits in static fields, so every instance and the static helpers share one
 * backend, one preference store, one dialog and one set of callbacks. Permission handling is a
 * chain: requestPermission asks for one missing grant at a time, the host activity forwards the
 * results to handleActivityResult or handlePermissionResult, and those call requestPermission
 * again until startLockScreen runs. Alarms for the two receivers are scheduled on start and
 * cancelled on stop.
 */
package moo.locker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import moo.locker.backend.LockscreenBackend;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.SharedSettingsStore;
import moo.locker.backend.model.Ad;
import moo.locker.core.ApiClient;
import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.dialog.PinDialog;
import moo.locker.dialog.PinDialog.PinListener;
import moo.locker.receiver.InstalledDeviceReceiver;
import moo.locker.receiver.SearchDBReceiver;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.LockscreenOverlay;
import moo.locker.util.PrefsStore;
import moo.locker.util.ScreenSize;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class LockManager implements PinListener {
    /**
     * Request code passed to startActivityForResult for the overlay settings screen;
     * handleActivityResult only reacts when the host activity forwards this same code.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1001;
    /**
     * Request code for the runtime permission request; handlePermissionResult matches on it, so
     * the two codes must stay distinct.
     */
    private static final int REQUEST_PERMISSION_CODE = 1000;
    private static LockscreenBackend lockController;
    private static Context appContext;
    private static Activity lockActivity;
    private static FragmentManager fragmentManager;
    private static PendingIntent searchDbIntent;
    private static PendingIntent deviceCheckIntent;
    private static AlarmManager alarmManager;
    private static PrefsStore prefs;
    private static SharedSettingsStore securitySettings;
    private static String[] securityOptions;
    /**
     * Static so the PinDialog started from static methods can report back; the constructor points
     * it at the most recently created instance.
     */
    private static PinListener listener;
    private static LockCallback lockCallback;
    private static SearchBackend searchDb;
    private static PrefsStore permissionPrefs;
    private static AlertDialog permissionDialog;
    /**
     * Seconds added to the stored dialog timestamp before the permission prompt counts as expired;
     * set on each isPermissionExpired call.
     */
    private static int permissionTimeout;
    private static String userId = "";
    /**
     * Priority mode handed to the backend when startLockScreen runs; a change only takes effect on
     * the next start.
     */
    private static int lockMode;
    public static boolean enabled = false;
    public static boolean overlayGranted = false;
    private static CookieManager cookieManager = CookieManager.getInstance();


    /**
     * AppCore is initialised before anything else because the setters below call
     * AppCore.getApiClient.
     */
    LockManager(Context context) {
        AppCore.init(context);
        listener = this;
        prefs = new PrefsStore(context);
    }

    public void setAppContext(Context context) {
        this.appContext = context;
    }

    /**
     * Lazily creates permissionPrefs from the AppCore context, so the AppCore initialisation done
     * in the constructor must already have run.
     */
    public void saveUpdateResponse(String response) {
        if (permissionPrefs == null) {
            permissionPrefs = new PrefsStore(AppCore.getContext());
        }
        permissionPrefs.putString("update_response", response);
    }

    /**
     * The host activity must forward its onActivityResult here. If overlay drawing is now possible
     * the activity is told it was granted and the chain resumes, which may request runtime
     * permissions or start the lockscreen; otherwise it is told it was denied.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        switch (requestCode) {
            case OVERLAY_PERMISSION_REQ_CODE:
                Logger.log("Build.VERSION.SDK_INT:" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canDrawOverlays(activity)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canDrawOverlays(activity)) {
                    if (activity instanceof PermissionCallback) {
                        ((PermissionCallback) activity).onPermissionGranted();
                    }
                    requestPermission(activity);
                } else {
                    if (activity instanceof PermissionCallback) {
                        ((PermissionCallback) activity).onPermissionDenied();
                    }
                }
                break;
        }
    }

    /**
     * The host activity must forward its permission results here. One non-granted entry is enough
     * to report denial and stop, e.g. {GRANTED, DENIED} yields onPermissionDenied. An empty result
     * array skips the check and resumes the chain, which asks again if permissions are still
     * missing.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0) {
                    boolean hasPermission = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            hasPermission = false;
                        }
                    }
                    if (!hasPermission) {
                        if (activity instanceof PermissionCallback) {
                            ((PermissionCallback) activity).onPermissionDenied();
                        }
                        break;
                    }
                }
                requestPermission(activity);

                break;
        }
    }

    public void setServerUrl(String serverUrl) {
        // A null URL keeps the current ApiClient.baseUrl.
        if (serverUrl != null) {
            ApiClient.baseUrl = serverUrl;
        }
    }

    public void setFanId(String fanId) {
        // Null or empty ids are ignored, so an earlier stored id is never cleared by this call.
        if (fanId != null && !fanId.isEmpty()) {
            AppCore.getApiClient().setFanId(fanId);
            prefs.putString("fan_id", fanId);
        }
    }

    /**
     * Static readers like this create the shared store on demand, so they work before any instance
     * exists; a null context returns an empty string instead.
     */
    public static String getFanId(Context context) {
        if (context != null) {
            if (prefs == null) {
                prefs = new PrefsStore(context);
            }
            return prefs.getString("fan_id", "");
        }
        return "";
    }

    public void setDebugMode(boolean debugMode) {
        AppCore.DEBUG = debugMode;
    }

    public void setTestMode(boolean testMode) {
        AppCore.testMode = testMode;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Writes the static field through this, so the value is shared by every instance, and it is
     * also persisted.
     */
    public void setUserId(String userId) {
        this.userId = userId;

        prefs.putString("user_id", userId);

    }

    public void setLockMode(int mode) {
        this.lockMode = mode;
    }

    public static LockManager createInstance(Context context) {
        return new LockManager(context);
    }

    public static String getUserId(Context context) {
        if (context != null) {
            if (prefs == null) {
                prefs = new PrefsStore(context);
            }
            return prefs.getString("user_id", "");
        }
        return "";
    }

    public void setGaId(String gaId) {
        prefs.putString("ga_id", gaId);
        AppCore.getApiClient().setGaId(gaId);
    }

    public static String getGaId(Context context) {
        if (context != null) {
            if (prefs == null) {
                prefs = new PrefsStore(context);
            }
            return prefs.getString("ga_id", "");
        }
        return "";
    }

    //<editor-fold desc="=== Manage Lockscreen service ===">
    public static void startLockScreen(Activity activity) {

        // The overlay service is started first, then a fresh backend is created on each call and
        // given the current lockMode.
        LockscreenOverlay.startService(activity.getApplicationContext(), false);

        lockController = new LockscreenBackend(activity);


        lockController.setPriority(lockMode, activity.getApplicationContext());
        prefs = new PrefsStore(activity);

        // Marks the lockscreen as running; stopLockScreen writes false under the same key.
        prefs.putBoolean("is_lockscren_running", true);
        if (lockController == null) {
            lockController = new LockscreenBackend();
        }

        // Both schedulers check for an existing alarm before adding one, so calling start
        // repeatedly does not stack alarms.
        scheduleDeviceCheck(activity.getApplicationContext());
        scheduleSearchDb(activity.getApplicationContext());

        if (prefs != null) {

            securitySettings = new SharedSettingsStore(activity.getApplicationContext());

            // Only on the first run are shared security settings seeded, from the level and code
            // stored under the local settings keys; existing shared settings are left untouched.
            if (!securitySettings.hasSettings()) {
                securitySettings.saveSettings(false, true, true,
                        prefs.getInt("settings_security_type", 0), prefs.getString("settings_security_pin_pass", ""));
            }

        }
        // Turning display on for this package comes last, after the service, alarms and settings
        // are in place.
        lockController.setDisplayForPackage(AppUtils.getPackageName(activity.getApplicationContext()), true);
    }

    public static void stopLockScreen(Activity activity) {
        // Undoes startLockScreen: service stopped, alarms cancelled, running flag cleared and
        // display turned off for this package.
        LockscreenOverlay.stopService(activity.getApplicationContext());

        cancelAlarms(activity);
        if (lockController == null) {
            lockController = new LockscreenBackend();
        }

        prefs = new PrefsStore(activity);

        prefs.putBoolean("is_lockscren_running", false);
        lockController.setDisplayForPackage(AppUtils.getPackageName(activity.getApplicationContext()), false);
    }
    //</editor-fold>

    //<editor-fold desc="=== Alarms and notifications ===">
    private static void scheduleSearchDb(Context context) {
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this
        // tells whether the alarm was set earlier; it has to run before the next call, which
        // creates the PendingIntent.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 222222, new Intent(context, SearchDBReceiver.class), // request code
                PendingIntent.FLAG_NO_CREATE) != null);

        searchDbIntent = PendingIntent.getBroadcast(context, 222222, new Intent(context, SearchDBReceiver.class), // request code
                0);

        if (!alarmUp) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            Calendar firingCal = Calendar.getInstance();

            // First firing is one minute from now, then roughly weekly; the inexact form lets the
            // system batch it.
            firingCal.setTimeInMillis(System.currentTimeMillis() + 60 * 1000);

            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firingCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, searchDbIntent);

        } else {
            // With the alarm already set, an empty search store still gets an immediate broadcast
            // instead of waiting up to a week for the next alarm.
            if (searchDb == null) {
                searchDb = new SearchBackend(context);
            }

            if (searchDb.getSearchCount() == 0) {
                context.sendBroadcast(new Intent(context, SearchDBReceiver.class));
            }
        }
    }

    /**
     * Same existence check as scheduleSearchDb, using its own request code so the two alarms never
     * match each other's PendingIntent.
     */
    private static void scheduleDeviceCheck(Context context) {
        boolean alarmUp = (PendingIntent.getBroadcast(context, 111111, new Intent(context, InstalledDeviceReceiver.class), // request code
                PendingIntent.FLAG_NO_CREATE) != null);

        deviceCheckIntent = PendingIntent.getBroadcast(context, 111111, new Intent(context, InstalledDeviceReceiver.class), // request code
                0);

        if (!alarmUp) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // Fires at once and then every day; unlike the search alarm this uses setRepeating.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, deviceCheckIntent);
        }
    }

    /**
     * The PendingIntents are looked up by their request codes, so alarms set in an earlier process
     * are cancelled too. They are cancelled as well, so the next start schedules them again.
     */
    private static void cancelAlarms(Context context) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        searchDbIntent = PendingIntent.getBroadcast(context, 222222, new Intent(context, SearchDBReceiver.class), PendingIntent.FLAG_NO_CREATE);
        if (searchDbIntent != null) {
            alarmManager.cancel(searchDbIntent);
            searchDbIntent.cancel();
        }

        deviceCheckIntent = PendingIntent.getBroadcast(context, 111111, new Intent(context, InstalledDeviceReceiver.class), PendingIntent.FLAG_NO_CREATE);
        if (deviceCheckIntent != null) {
            alarmManager.cancel(deviceCheckIntent);
            deviceCheckIntent.cancel();
        }
    }
    //</editor-fold>

    //<editor-fold desc="=== Permission management ===">
    public static boolean isPermissionExpired(Activity activity, boolean overlayGranted) {
        // Creates the store on demand, since showPermissionDialog writes the timestamp through
        // this same field.
        if (permissionPrefs == null) {
            permissionPrefs = new PrefsStore(activity.getApplicationContext());
        }
        // A timestamp never stored reads as 0 and is turned into a calendar by AppUtils.
        Calendar permissionCal = AppUtils.getCalendarFromSeconds(permissionPrefs.getInt("permission_timestamp", 0));

        // Test mode shortens the timeout to 60 seconds; otherwise 60*60*24*5 = 432000 seconds.
        permissionTimeout = (AppCore.testMode) ? 60 : 60 * 60 * 24 * 5; // 24hours * 5days
        permissionCal.add(Calendar.SECOND, permissionTimeout);

        Calendar currentCal = Calendar.getInstance();

        // Returns true when the stored time plus the timeout lies in the past, or whenever the
        // caller passes overlayGranted as true, whatever the timestamp.
        if (currentCal.after(permissionCal) || overlayGranted) {
            return true;
        }
        return false;
    }

    /**
     * Returns true on Android M and later when overlay drawing or one of the required permissions
     * is missing, telling the activity it was denied first; below M it always returns false.
     */
    public static boolean needsOverlayPermission(Activity activity) {
        boolean overlayAsked = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canDrawOverlays(activity)) {
                if (activity instanceof PermissionCallback) {
                    ((PermissionCallback) activity).onPermissionDenied();
                }
            } else if (!AppUtils.hasAllPermissions(activity.getApplicationContext())) {
                if (activity instanceof PermissionCallback) {
                    ((PermissionCallback) activity).onPermissionDenied();
                }
            } else {
                overlayAsked = false;
            }
        } else {
            overlayAsked = false;
        }
        return overlayAsked;
    }

    /**
     * Starts the lockscreen without checking any permission, so callers should have confirmed
     * them, for example with hasPermission.
     */
    public static void resumeLock(Activity activity) {
        startLockScreen(activity);
        if (activity instanceof PermissionCallback) {
            ((PermissionCallback) activity).onPermissionGranted();
        }
    }

    /**
     * Asks for one thing per call, runtime permissions before overlay access, and returns so the
     * matching result handler can call back in. Only when nothing is missing, or below Android M,
     * does it reach startLockScreen.
     */
    private static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AppUtils.hasAllPermissions(activity.getApplicationContext())) {
                ActivityCompat.requestPermissions(
                        activity, AppUtils.requiredPermissions, REQUEST_PERMISSION_CODE);
                return;
            } else {
                if (!canDrawOverlays(activity)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + AppUtils.getPackageName(activity.getApplicationContext())));
                    activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                    return;
                }
            }
        }
        startLockScreen(activity);
    }

    /**
     * True below Android M; from M on, both the required permissions and overlay drawing are
     * needed.
     */
    public boolean hasPermission(Context context) {
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (!AppUtils.hasAllPermissions(context.getApplicationContext())
                || !canDrawOverlays(context)));
    }

    /**
     * Only one dialog is kept at a time, and none is built for a finishing activity.
     */
    public static void showPermissionDialog(final Activity activity, boolean ignorable) {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            if (!activity.isFinishing()) {

                LayoutInflater layoutInflater = activity.getLayoutInflater();
                View dialogView = layoutInflater.inflate(R.layout.dialog_permission, null);

                ImageView close = dialogView.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button reports denial only while the dialog is still tracked,
                        // then forgets it so a new one can be shown.
                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                            permissionDialog = null;

                            if (activity instanceof PermissionCallback) {
                                ((PermissionCallback) activity).onPermissionDenied();
                            }

                            return;
                        }
                    }
                });
                Button okBtn = dialogView.findViewById(R.id.positive_button);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The permission chain is started before onPermissionGranted is called, so
                        // the callback only means the user agreed, not that the system granted
                        // anything.
                        requestPermission(activity);

                        if (activity instanceof PermissionCallback) {
                            ((PermissionCallback) activity).onPermissionGranted();
                        }

                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                            permissionDialog = null;
                        }
                    }
                });

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog));
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activity instanceof PermissionCallback) {
                            ((PermissionCallback) activity).onPermissionCancelled();
                        }
                    }
                });
                dialogBuilder.setView(dialogView);
                permissionDialog = dialogBuilder.create();
                permissionDialog.setCancelable(false);
                permissionDialog.show();

                Window window = permissionDialog.getWindow();
                if (window != null) {
                    // Window settings run after show because getWindow can return null before
                    // that; the activity is also locked to portrait.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Dialog width is 80% of the screen, e.g. 1080 - (int)(1080 * 0.2) = 1080 -
                    // 216 = 864 pixels.
                    params.width = ScreenSize.getScreenWidth() - (int) (ScreenSize.getScreenWidth() * 0.2);
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(params);
                }

                // Records when the prompt was shown; isPermissionExpired measures its timeout from
                // this value.
                permissionPrefs.putInt3("permission_timestamp", AppUtils.getNowSeconds());
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="=== Security settings ===">
    private static void showPinDialog(FragmentManager fm) {
        // Passing the shared listener routes onPinCreated and onPinValidated back to this class.
        PinDialog.newInstance(null, listener).show(fm, "pin_dialog");
    }

    /**
     * Lists the options in securityOptions, which only getSecurityTypeName fills in, with the
     * current level preselected; securitySettings must also already be set.
     */
    public static void showSecurityDialog(Activity fa, FragmentManager fm) {
        AlertDialog.Builder securityDialog =
                new AlertDialog.Builder(new ContextThemeWrapper(fa, R.style.AlertDialog))
                        .setTitle(R.string.settings_screenlock_title)
                        .setSingleChoiceItems(securityOptions, securitySettings.getLevel(), null)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ListView lv = ((AlertDialog) dialog).getListView();
                                        // Security is reset to none with an empty code before the
                                        // chosen option is handled, so backing out of PIN creation
                                        // leaves no lock.
                                        securitySettings.setLevel(0);
                                        securitySettings.setCode("");

                                        switch (lv.getCheckedItemPosition()) {
                                            // Option 0 hands setup to the host through
                                            // lockCallback, option 1 opens the PIN dialog to
                                            // create a new code.
                                            case 0:
                                                lockCallback.onSecuritySetupRequested();
                                                break;

                                            case 1:
                                                showPinDialog(fm);
                                                break;
                                        }

                                    }
                                })
                        .setNegativeButton(R.string.cancel, null);
        securityDialog.show();
    }

    /**
     * Keeps the activity, fragment manager and callback for later PinDialog callbacks. When a PIN
     * is active the user must enter it before onPinValidated shows the options; otherwise the
     * options appear at once.
     */
    public static void setupLock(Activity activity, FragmentManager fm, LockCallback callback) {
        lockActivity = activity;
        fragmentManager = fm;
        lockCallback = callback;
        securitySettings = new SharedSettingsStore(activity.getApplicationContext());
        if (!securitySettings.getCode().isEmpty()
                && securitySettings.getLevel() == 1) {
            showPinDialog(fm);
        } else {
            showSecurityDialog(lockActivity, fragmentManager);
        }
    }

    /**
     * Each OkHttp cookie is written in its Set-Cookie text form into the WebView cookie store
     * under the request URL, letting WebViews share the HTTP client's session.
     */
    public static void setCookies(HttpUrl url, List<Cookie> cookies) {

        for (Cookie cookie : cookies) {
            cookieManager.setCookie(String.valueOf(url), cookie.toString());
        }
    }
    //</editor-fold>

    public static void openProfile(Context context, Ad ad, String referralUrl, String packageName) {

        // Starts an activity in another package by explicit class name, passing the ad serialised
        // to JSON and the referral URL as extras.
        Intent adIntent = new Intent();
        adIntent.setClassName(packageName, "torvito.activity.ProfileActivity");

        String adJson = AppCore.getJsonParser().toJson(ad);
        adIntent.putExtra("lockscreen_ad", adJson);
        adIntent.putExtra("lockscreen_url", referralUrl);
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TASK replaces whatever
        // was in that task.
        adIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(adIntent);
    }

    /**
     * Called by PinDialog once a new code is stored; level 1 marks the PIN lock as active.
     */
    @Override
    public void onPinCreated() {
        securitySettings.setLevel(1);

        if (lockCallback != null) {
            lockCallback.onSecurityEnabled();
        }
    }

    /**
     * After the user proves they know the current PIN they may pick a new security option.
     */
    @Override
    public void onPinValidated() {
        showSecurityDialog(lockActivity, fragmentManager);
    }

    /**
     * Also fills securityOptions, which showSecurityDialog depends on; the stored level is used as
     * an index, so only levels 0 and 1 map to a name.
     */
    public String getSecurityTypeName(Context context) {
        if (securityOptions == null) {
            securityOptions = new String[]{
                    AppResources.getString(R.string.settings_screenlock_option_none_2),
                    AppResources.getString(R.string.settings_screenlock_option_pin_2)
            };
        }

        // Without full permissions the lock cannot run, so option 0 is reported whatever level is
        // stored.
        if (!hasPermission(context)) {
            return securityOptions[0];
        } else {
            if (securitySettings == null) {
                securitySettings = new SharedSettingsStore(context);
            }
            return securityOptions[securitySettings.getLevel()];
        }
    }

    public void setAllowPermission(boolean allowPermission) {
        prefs.putBoolean("allow_permission", allowPermission);
    }

    /**
     * From Android O on, drawing access is tested by adding and removing a zero-sized,
     * non-focusable, non-touchable overlay view; a thrown exception means no access.
     */
    private static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wManager != null) {
                    View view = new View(context);
                    WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                            0,
                            0,
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSPARENT);
                    view.setLayoutParams(localLayoutParams);

                    wManager.addView(view, localLayoutParams);
                    wManager.removeView(view);
                    return true;
                }
            } catch (Exception err) {
                err.printStackTrace();
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Implemented by the host to handle the "none" option and to hear that a PIN was set.
     */
    public interface LockCallback {
        void onSecuritySetupRequested();

        void onSecurityEnabled();
    }

    /**
     * Implemented by the host activity; every method here only delivers these events when the
     * activity implements this interface.
     */
    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();

        void onPermissionCancelled();
    }
}
