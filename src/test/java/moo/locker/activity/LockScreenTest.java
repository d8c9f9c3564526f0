package moo.locker.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import moo.locker.LockManager;
import moo.locker.R;
import moo.locker.backend.SearchBackend;
import moo.locker.core.AppCore;
import moo.locker.database.LockscreenTable;
import moo.locker.receiver.InstalledDeviceReceiver;
import moo.locker.receiver.SearchDBReceiver;
import moo.locker.service.LockscreenService;
import moo.locker.service.RequestService;
import moo.locker.util.AppUtils;
import moo.locker.view.LockscreenView;
import server.State;
import server.StubServer;
import torvito.activity.ProfileActivity;
import torvito.activity.SettingsActivity;
import torvito.backend.ProfileBackend;
import torvito.core.Http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock screen as the hub turns it on and the system shows it, on the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private StubServer server;
    private Application app;
    private ActivityController<ProfileActivity> hubController;
    private ProfileActivity hub;
    private boolean turnedOn;

    @Before
    public void setUp() throws InterruptedException {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie(server.url(), "session="
                + server.state.openSession(server.state.addMember("fb-1", "Ann", "ann@mail.example", "udid-1")));
        ShadowSettings.setCanDrawOverlays(true);
        // A new process: a new notice and client.
        AppCore.noticeLoaded = false;
        ReflectionHelpers.setStaticField(Http.class, "client", null);
        new ProfileBackend(app).fetchProfile(null);
        // The shimmer repeats for ever: frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        hubController = Robolectric.buildActivity(ProfileActivity.class).setup();
        hub = hubController.get();
        idle();
    }

    @After
    public void tearDown() {
        hubController.pause().stop().destroy();
        server.stop();
    }

    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void turnOn() throws InterruptedException {
        turnedOn = true;
        shadowOf(app).grantPermissions(PERMISSIONS);
        hub.onPermissionGranted();
        hubController.pause().resume();
        idle();
    }

    /** Turned on, the service armed and the screen off: the lock screen the system starts. */
    private LockScreenActivity showLockScreen() throws InterruptedException {
        if (!turnedOn) turnOn();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockscreenService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LockscreenService.class, service).create().startCommand(0, 1);
        return lockAgain();
    }

    private LockScreenActivity lockAgain() throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
        idle();
        return lock;
    }

    /** The pages live in the overlay window, not in the activity's own. */
    private static ViewPager pager(LockScreenActivity lock) {
        return ReflectionHelpers.getField(lock, "pager");
    }

    @Test
    public void permissionsAskedThenScreenOffShowsItAndSwipeUnlocks() throws Exception {
        ActivityController<PermissionActivity> steps = Robolectric.buildActivity(PermissionActivity.class).setup();
        steps.pause().resume();
        steps.get().findViewById(R.id.step3_button).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());

        LockManager.isPermissionExpired(hub, false);
        LockManager.showPermissionDialog(hub, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        String[] asked = shadowOf(hub).getLastRequestedPermission().requestedPermissions;
        assertEquals(PERMISSIONS.length, asked.length);

        int observers = clockObservers();
        LockScreenActivity lock = showLockScreen();
        TextView title = (TextView) pager(lock).findViewById(R.id.fragment_lockscreen_ad_title);
        assertEquals("Puzzle Quest", title.getText().toString());
        pager(lock).setCurrentItem(2);
        idle();
        assertTrue(lock.isFinishing());
        assertEquals(observers, clockObservers());
    }

    private int clockObservers() {
        return shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size();
    }

    @Test
    public void turningItOffInALaterProcessCancelsTheAlarmsAndTurningItOnSetsThemAgain() throws Exception {
        ReflectionHelpers.setStaticField(LockManager.class, "alarmManager", null);
        turnOn();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();
        ReflectionHelpers.setStaticField(LockManager.class, "searchDbIntent", null);
        ReflectionHelpers.setStaticField(LockManager.class, "deviceCheckIntent", null);
        LockManager.stopLockScreen(hub);
        assertEquals(scheduled - 2, shadowOf(alarms).getScheduledAlarms().size());
        LockManager.startLockScreen(hub);
        assertEquals(scheduled, shadowOf(alarms).getScheduledAlarms().size());
    }

    private static void type(View keys, String pin) {
        int[] ids = {R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2, R.id.pin_code_button_3,
                R.id.pin_code_button_4, R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
                R.id.pin_code_button_8, R.id.pin_code_button_9};
        for (char digit : pin.toCharArray()) {
            keys.findViewById(ids[digit - '0']).performClick();
        }
    }

    @Test
    public void pinChosenInSettingsRefusesAWrongPinAndUnlocksWithTheRightOne() throws Exception {
        turnOn();
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = settingsController.get();
        settings.findViewById(R.id.security).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().setItemChecked(1, true);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View pinDialog = settings.getSupportFragmentManager().findFragmentByTag("pin_dialog").getView();
        type(pinDialog, "2468");
        // A window that covers the dialog for a moment.
        settingsController.pause().resume();
        type(pinDialog, "2468");
        idle();
        assertEquals("PIN", ((TextView) settings.findViewById(R.id.security_type)).getText().toString());

        LockScreenActivity lock = showLockScreen();
        pager(lock).setCurrentItem(2);
        idle();
        View security = pager(lock).findViewWithTag("lockscreen2");
        type(security, "1357");
        assertEquals("Wrong PIN, try again", ((TextView) security.findViewById(R.id.pin_tutorial)).getText().toString());
        assertFalse(lock.isFinishing());
        type(security, "2468");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void searchSuggestsAnInstalledAppAStoredOfferAndHistoryAndOpensTheApp() throws Exception {
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Main";
        notes.nonLocalizedLabel = "Budget Notes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);
        LockScreenActivity lock = showLockScreen();
        // What the alarms LockManager set deliver.
        app.sendBroadcast(new Intent(app, InstalledDeviceReceiver.class));
        app.sendBroadcast(new Intent(app, SearchDBReceiver.class));
        idle();

        pager(lock).setCurrentItem(0);
        idle();
        FloatingSearchView search = (FloatingSearchView) pager(lock).findViewById(R.id.floating_search_view);
        search.setSearchText("budget");
        idle();
        RecyclerView results = (RecyclerView) pager(lock).findViewById(R.id.search_results_list);
        StringBuilder shown = new StringBuilder();
        View installed = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            CharSequence body = ((TextView) results.getChildAt(i).findViewById(R.id.body)).getText();
            shown.append(body).append('|');
            if (body.toString().equals("Budget Notes")) installed = results.getChildAt(i).findViewById(R.id.content);
        }
        assertTrue(shown.toString(), shown.toString().contains("Budget Book|"));
        installed.performClick();
        assertTrue(lock.isFinishing());
        assertEquals("Budget Notes", new SearchBackend(app).getSuggestionHistory().get(0).getBody());
    }

    @Test
    public void adCardSkipsToTheNextAdAndSwipingIntoItOpensTheHubOnIt() throws Exception {
        LockScreenActivity lock = showLockScreen();
        TextView title = (TextView) pager(lock).findViewById(R.id.fragment_lockscreen_ad_title);
        assertEquals("Puzzle Quest", title.getText().toString());
        pager(lock).findViewById(R.id.lockscreen_skip_ad_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Budget Book", title.getText().toString());

        lock.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        pager(lock).setCurrentItem(2);
        Intent hubOnAd = shadowOf(app).getNextStartedActivity();
        assertEquals("torvito.activity.ProfileActivity", hubOnAd.getComponent().getClassName());
        assertTrue(hubOnAd.getStringExtra("lockscreen_ad").contains("Budget Book"));
    }

    private void skipOwnAds(LockScreenActivity lock) throws InterruptedException {
        View skip = pager(lock).findViewById(R.id.lockscreen_skip_ad_button);
        while (skip.getVisibility() == View.VISIBLE) {
            skip.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void aLaterLockScreenGoesOnFromTheOwnAdsToTheFacebookAdWhoseSwipePaysOnce() throws Exception {
        LockScreenActivity first = showLockScreen();
        pager(first).setCurrentItem(2);
        hubController.pause().resume();
        idle();

        LockScreenActivity lock = lockAgain();
        skipOwnAds(lock);
        TextView title = (TextView) pager(lock).findViewById(R.id.fragment_lockscreen_ad_title);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Sponsored"));
        assertTrue(LockscreenView.isFbAdActive);

        while (shadowOf(app).getNextStartedService() != null) ;
        lock.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        pager(lock).setCurrentItem(2);
        Intent credit = shadowOf(app).getNextStartedService();
        assertEquals(RequestService.class.getName(), credit.getComponent().getClassName());
        State.Member member = server.state.findBySid("fb-1");
        int paid = member.coins + server.state.notice.getAsJsonObject("fb").get("coin").getAsInt();
        Robolectric.buildIntentService(RequestService.class, credit).create().handleIntent();
        assertEquals(paid, member.coins);
        Robolectric.buildIntentService(RequestService.class, credit).create().handleIntent();
        assertEquals(paid, member.coins);
    }

    private int rightUnlockBar(LockScreenActivity lock) {
        return pager(lock).findViewById(R.id.lockscreen_right_unlock).getVisibility();
    }

    @Test
    public void withoutAFacebookSectionTheOwnAdsGiveWayToTheShareCard() throws Exception {
        server.state.notice.remove("fb");
        LockScreenActivity lock = showLockScreen();
        skipOwnAds(lock);
        assertEquals(View.GONE, pager(lock).findViewById(R.id.lockscreen_ad_frame).getVisibility());
        assertEquals(View.VISIBLE, rightUnlockBar(lock));
    }

    @Test
    public void aShutdownNoticeLeavesTheAdCardHidden() throws Exception {
        turnOn();
        server.state.notice.addProperty("shutdown", true);
        LockScreenActivity lock = showLockScreen();
        assertEquals(View.GONE, rightUnlockBar(lock));
    }

    @Test
    public void aForcedUpdateIsDownloadedIntoTheAppsFolderAndKeepsTheAdCardHidden() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.state.notice.addProperty("version", "9.9");
        server.state.notice.addProperty("app", "moolocker");
        server.state.notice.addProperty("force_upgrade", true);
        server.state.notice.addProperty("upgrade", "http://download.example/update/com.moolocker.apk");
        LockScreenActivity first = showLockScreen();
        File apk = new File(app.getExternalFilesDir(null), AppUtils.getAppName(app) + "/update/moolocker_9.9.apk");
        assertTrue(apk.exists());
        pager(first).setCurrentItem(2);
        idle();

        LockScreenActivity lock = lockAgain();
        assertEquals(View.GONE, rightUnlockBar(lock));
    }

    @Test
    public void aCallHidesTheLockScreenAndItReturnsWhenTheCallEnds() throws Exception {
        LockScreenActivity lock = showLockScreen();
        ShadowActivityManager activities = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockscreenService.class);
        activities.setServices(Collections.singletonList(running));

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertTrue(lock.isFinishing());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyTheAppWhoseTurnItIsShowsTheLockScreen() throws Exception {
        turnOn();
        PackageInfo siblingApp = new PackageInfo();
        siblingApp.packageName = "com.example.sibling";
        shadowOf(app.getPackageManager()).installPackage(siblingApp);
        LockscreenTable sibling = new LockscreenTable();
        sibling.setTitle("com.example.sibling");
        sibling.setPinned(true);
        sibling.setHidden(true);
        sibling.setPosition(5);
        AppCore.getDaoSession().getLockscreenTableDao().insert(sibling);
        Robolectric.buildService(LockscreenService.class, shadowOf(app).getNextStartedService()).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
