/*
 * Main profile screen: users without a stored profile are sent to LoginActivity, and others get a
 * ProfileFragment while launch extras are routed to other screens or to static request flags.
 * onCreate feeds its own launch intent through onNewIntent, so extras at start and on later
 * delivery take one path, and the flags are set before the fragment reads them. Back presses and
 * configureLockscreen check lock screen permission through LockManager and flip the
 * setting_enable_lockscreen preference via the PermissionCallback methods. A package broadcast
 * receiver lives from onCreate to onDestroy on Android O and later.
 */
package torvito.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import torvito.backend.InstalledBackend;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Config;
import torvito.fragment.ProfileFragment;
import torvito.receiver.InstalledReceiver;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import io.intercom.android.sdk.Intercom;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import moo.locker.LockManager;

public class ProfileActivity extends AppCompatActivity
        implements ProfileFragment.Listener, LockManager.PermissionCallback {

    /**
     * These are static, so they outlive any one instance. This class sets them; ProfileFragment
     * clears each once it has opened the page.
     */
    public static boolean redeemRequested = false;
    public static boolean historyRequested = false;
    public static boolean inviteRequested = false;
    /**
     * Page key for ProfileFragment to open, either copied from a "profile.viewpager.page" extra or
     * set to a fixed key such as "offer", "redeem" or "profile.history" when onNewIntent first
     * sends the user elsewhere.
     */
    public static String pendingPage = "";
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private SharedPreferencesUtil prefs;
    private LockManager lockscreenManager;
    /**
     * Set once a back press has shown the permission dialog; from then on, back presses in this
     * instance skip the invite promotion.
     */
    private boolean lockscreenHandled = false;
    private CoordinatorLayout snackbarContainer;
    /**
     * Read once in onCreate; this field and the stored "profile.first" flag become false on the
     * first back press, and the stored flag also on any pause.
     */
    private boolean firstLaunch;
    private BroadcastReceiver installReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
        }

        setContentView(R.layout.activity_profile);
        window.setBackgroundDrawable(null);

        // CookieSyncManager must be created before getInstance is called in onResume and onPause,
        // which would otherwise throw.
        CookieSyncManager.createInstance(this);

        prefs = new SharedPreferencesUtil(this);
        firstLaunch = prefs.getBoolean("profile.first", true);
        snackbarContainer = (CoordinatorLayout) findViewById(R.id.snackbar);

        //checking active profile
        if (!ProfileBackend.hasProfile()) {
            // The early return skips the rest of onCreate, so no fragment is added and no install
            // receiver is registered; onDestroy's null check on the receiver covers that. The
            // flags are distinct bits, so adding them equals OR-ing them, and together they
            // replace the whole task with the login screen.
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    + Intent.FLAG_ACTIVITY_NEW_TASK
                    + Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            return;
        } else {
            // Runs the extras handling on the launch intent first, so historyRequested is already
            // set when the bundle below copies it into "is_complete_page".
            onNewIntent(getIntent());
        }

        FragmentManager fm = getSupportFragmentManager();
        FrameLayout placeholder = (FrameLayout) findViewById(R.id.profile_fragment_placeholder);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_complete_page", historyRequested);
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // tagged "profile_tag".
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.profile_fragment_placeholder, ProfileFragment.newInstance(bundle), "profile_tag")
                    .commit();
        }

        ProfileResponse profile = ProfileBackend.loadProfile();

        // Intercom push handling runs only when the loaded profile enables it, and the Intercom
        // launcher is hidden on this screen.
        if(profile != null && profile.profile.intercom){
            Intercom.client().handlePushMessage();
            Intercom.client().setLauncherVisibility(Intercom.GONE);
        }

        Intent i = getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null && extras.containsKey("package")) {
                String packageName = extras.getString("package");
                InstalledBackend.queueAppById(this, packageName, 5);
            }
        }
        // Sends the lock screen setting to analytics only the first time this screen is created;
        // the "profile.lockscreen.first" flag is cleared right after so later launches skip it.
        if (prefs.getBoolean("profile.lockscreen.first", true)) {
            boolean enabled = prefs.getBoolean("setting_enable_lockscreen", true);
            Analytics.trackEvent("lockscreen", "enable", String.valueOf(enabled));
            prefs.putBoolean("profile.lockscreen.first", false);
        }
        registerInstallReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        // A non-empty "promotion" preference opens the promotion web page; clearing it after the
        // launch stops the next resume from opening it again.
        if (!prefs.getString("promotion", "").isEmpty()) {
            Intent i = new Intent(ProfileActivity.this, WebviewActivity.class);
            i.putExtra("webview.type.page", "promotion_page");
            i.putExtra("promotion_type", prefs.getString("promotion", ""));
            startActivity(i);
            prefs.putString("promotion", "");
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result callbacks are forwarded to LockManager together with this activity as its
        // PermissionCallback.
        LockManager.handleActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LockManager.handlePermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the first matching key in the chain below is handled, in this order; for example,
        // an intent with both "profile.history" and "other_url" only sets historyRequested.
        // setIntent is not called here, so getIntent() still returns the launch intent, and the
        // removeExtra calls clear keys from that intent.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("lockscreen_ad")) {
                String json = extras.getString("lockscreen_ad");
                Ad ad = App.getGson().fromJson(json, Ad.class);
                String url = extras.getString("lockscreen_url");
                torvito.common.Ad.handleAdClick(this, ad, url, false);
                getIntent().removeExtra("lockscreen_ad");
                getIntent().removeExtra("lockscreen_url");
            } else if (extras.containsKey("profile.history")) {
                if (extras.getBoolean("profile.history", false)) {
                    historyRequested = true;
                }
            } else if (extras.containsKey("profile.invite")) {
                if (extras.getBoolean("profile.invite", false)) {
                    inviteRequested = true;
                }
            } else if (extras.containsKey("profile.redeem")) {
                if (extras.getBoolean("profile.redeem", false)) {
                    redeemRequested = true;
                }
            } else if (extras.containsKey("package")) {
                String packageName = extras.getString("package");
                // getLaunchIntentForPackage returns null for a package that is missing or has no
                // launcher entry; starting a null intent throws the NullPointerException caught
                // below, which shows the package_not_found snackbar instead.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                try {
                    startActivity(launchIntent);
                    InstalledBackend.queueAppById(this, packageName, 5);
                    intent.setAction("");
                } catch (NullPointerException e) {
                    if (getApplicationContext() != null) {
                        Utils.showSnackbar(getApplicationContext().getString(R.string.package_not_found), snackbarContainer);
                    }
                }
            } else if (extras.containsKey("app.usage.permission")) {
                if (extras.getBoolean("app.usage.permission")) {
                    AppUsageStateManager.openUsageAccessSettings(getApplicationContext());
                }
                // The history page is queued whether or not the usage-access settings screen was
                // opened.
                pendingPage = "profile.history";
            }
            else if (extras.containsKey("tracking_url")) {
                // The tracking page opens one second later through a handler that holds the
                // activity only weakly; if the activity is gone by then, the page is skipped.
                Handler delayHandler = new DelayHandler(ProfileActivity.this, extras);
                Message msg = delayHandler.obtainMessage();
                msg.what = 0;
                delayHandler.sendMessageDelayed(msg, 1000);
            }
            else if (extras.containsKey("profile.viewpager.page") && extras.containsKey("other_url")) {
                // With both keys present, "gigs" and "luckyDraw" open their own activities and
                // queue a profile page for the return; any other key does nothing, and the later
                // "other_url" and page-only branches are not reached.
                String key = extras.getString("profile.viewpager.page");
                if (key != null && key.equalsIgnoreCase("gigs")) {
                    Intent i = new Intent(ProfileActivity.this, GigsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("other_url", extras.getString("other_url"));
                    getIntent().removeExtra("other_url");
                    startActivity(i);
                    pendingPage = "offer";
                } else if (key != null && key.equalsIgnoreCase("luckyDraw")) {
                    Intent i = new Intent(ProfileActivity.this, LuckyDrawActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("other_url", extras.getString("other_url"));
                    getIntent().removeExtra("other_url");
                    startActivity(i);
                    pendingPage = "redeem";
                }
            }
            else if (extras.containsKey("other_url")) {
                openWebPage(extras);
            }
            else if(extras.containsKey("profile.viewpager.page")){
                // A page request without "other_url" only sets pendingPage; nothing is opened
                // here.
                pendingPage = extras.getString("profile.viewpager.page");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After the first pause, later launches read "profile.first" as false.
        prefs.putBoolean("profile.first", false);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Update.reset();
        unregisterInstallReceiver();
    }

    @Override
    public void onBackPressed() {
        if(firstLaunch) {
            firstLaunch = false;
            prefs.putBoolean("profile.first", false);
        }
        boolean handled = false;
        if (!ProfileActivity.this.isFinishing()) {
            // A non-empty back stack is cleared in one go, because popBackStack with a null name
            // and POP_BACK_STACK_INCLUSIVE pops every entry, and the press ends there.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                popFragment();
                return;
            }

            boolean prefEnabled = prefs.getBoolean("setting_enable_lockscreen", false);
            if (prefs == null) {
                prefs = new SharedPreferencesUtil(this);
            }
            // Java binds && tighter than ||, so this is true when the activity is not finishing
            // and overlay permission is needed and expired, or when the setting is off and the
            // permission is expired.
            boolean permissionError = (!isFinishing() && LockManager.needsOverlayPermission(this)
                    && LockManager.isPermissionExpired(this, false)
                    || (!prefEnabled && LockManager.isPermissionExpired(this, false)));
            ProfileResponse profile = ProfileBackend.loadProfile();

            // A permission problem turns the setting off and stops the lock screen. Outside the
            // variant build, the dialog is shown and the activity stays open; in the variant
            // build, handled stays false, so the activity finishes.
            if (permissionError && profile != null) {
                onPermissionDenied();

                if (!Config.isVariantApp) {
                    LockManager.showPermissionDialog(this, false);
                    handled = true;
                    lockscreenHandled = true;
                }
            } else if (isInvitePromotionDue() && !lockscreenHandled) {
                Intent i = new Intent(this, WebviewActivity.class);
                i.putExtra("webview.type.page", "promotion_page");
                i.putExtra("promotion_type", "invite");
                ProfileActivity.this.startActivity(i);
                handled = true;
            }
        }

        // Every case not handled above closes the screen; since finish() is not overridden,
        // super.finish() behaves the same as finish().
        if (!handled) {
            super.finish();
        }
    }

    private boolean isInvitePromotionDue() {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(getApplicationContext());
        }
        // The timestamp is stored in seconds, and 432000 seconds is five days, so a timestamp T
        // makes the promotion due once the current time passes T plus five days.
        int promotionTimestamp = (int) prefs.getLong("pref_promotion_invite_timestamp", 0);
        Calendar cal = Utils.getCalendarFromSeconds(promotionTimestamp);
        cal.add(Calendar.SECOND, 432000);
        Calendar now = Calendar.getInstance();
        return now.after(cal);
    }

    private void popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onProfileResumed() {
        // Rebuilds the options menu each time the fragment reports that it has resumed.
        invalidateOptionsMenu();
    }

    @Override
    public void onRefreshRequested() {
        // A refresh request is answered by closing this screen.
        finish();
    }

    private void openWebPage(Bundle extras) {
        Intent i = new Intent(this, WebviewActivity.class);
        // tracking_url wins over other_url. The delayed tracking path reaches here with
        // tracking_url present, and the direct call from onNewIntent happens only when
        // tracking_url is absent and other_url is present.
        if (extras.containsKey("tracking_url")) {
            final String otherPageUrl = extras.getString("tracking_url");
            i.putExtra("webview.type.page", "offer.page");
            i.putExtra("tracking_url", otherPageUrl);
            getIntent().removeExtra("tracking_url");
        } else if (extras.containsKey("other_url")) {
            final String otherPageUrl = extras.getString("other_url");
            i.putExtra("webview.type.page", "other_page");
            i.putExtra("other_url", otherPageUrl);
            getIntent().removeExtra("other_url");
        }
        startActivity(i);
    }

    public void configureLockscreen(int lockMode, boolean allowPermission) {
        if (getApplicationContext() != null) {
            // Configures the shared locker from App with the user id, server URL, cached update
            // and tracking id, then runs a permission check like the one in onBackPressed, without
            // its isFinishing guard.
            lockscreenManager = App.getLocker();
            lockscreenManager.setAllowPermission(allowPermission);
            lockscreenManager.setTestMode(false);
            lockscreenManager.setDebugMode(Config.isUploadhubDomain);
            lockscreenManager.setLockMode(lockMode);
            lockscreenManager.setUserId(ProfileBackend.getUid());
            lockscreenManager.saveUpdateResponse(App.getGson().toJson(NoticeBackend.getCachedUpdate()));
            lockscreenManager.setServerUrl(Link.rewardsRootUrl);
            lockscreenManager.setGaId(Config.analyticsTrackingId);
            lockscreenManager.setEnabled(true);

            // The Facebook ads id is passed only when it is configured and non-empty.
            if (Config.facebookAdsAppId != null && !Config.facebookAdsAppId.isEmpty()){
                lockscreenManager.setFanId(Config.facebookAdsAppId);
            }

            if (prefs == null) {
                prefs = new SharedPreferencesUtil(this);
            }
            boolean prefEnabled = prefs.getBoolean("setting_enable_lockscreen", false);
            boolean permissionError = (
                    (LockManager.needsOverlayPermission(this) && LockManager.isPermissionExpired(this, false))
                            || (!prefEnabled && LockManager.isPermissionExpired(this, false)));

            // Unlike onBackPressed, the dialog here is shown only in the variant build. With no
            // error, the lock resumes only if the setting is on and no overlay permission is
            // needed; otherwise nothing changes.
            if (permissionError) {
                onPermissionDenied();

                if (Config.isVariantApp) {
                    LockManager.showPermissionDialog(this, false);
                }
            } else if (prefEnabled && !LockManager.needsOverlayPermission(this)) {
                onPermissionGranted();
                LockManager.resumeLock(this);
            }
        }
    }

    @Override
    public void onPermissionGranted() {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(this);
        }
        prefs.putBoolean("setting_enable_lockscreen", true);
    }

    @Override
    public void onPermissionDenied() {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(this);
        }
        prefs.putBoolean("setting_enable_lockscreen", false);
        // Besides clearing the setting, denial stops the lock screen immediately.
        LockManager.stopLockScreen(this);
    }

    @Override
    public void onPermissionCancelled() {
        // Cancelling the permission flow closes this screen.
        finish();
    }

    private void registerInstallReceiver() {
        // The receiver is registered at runtime only from Android O, and unregisterInstallReceiver
        // repeats that check. The "package" data scheme is needed because these broadcasts carry
        // package: URIs, so a filter without a scheme would match none of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            installReceiver = new InstalledReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_INSTALL_PACKAGE);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            registerReceiver(installReceiver, filter);
        }
    }

    private void unregisterInstallReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(installReceiver != null)
                unregisterReceiver(installReceiver);
        }
    }

    /**
     * Runs the delayed tracking-page message. It is static and holds the activity only through a
     * WeakReference, so a queued message does not keep a destroyed activity in memory.
     */
    private static class DelayHandler extends Handler {

        private final WeakReference<ProfileActivity> activityRef;
        private final Bundle extras;

        DelayHandler(ProfileActivity activity, Bundle extras) {
            activityRef = new WeakReference<>(activity);
            this.extras = extras;
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileActivity activity = activityRef.get();
            if (activity != null) {
                activity.openWebPage(extras);
            }
        }
    }

}
