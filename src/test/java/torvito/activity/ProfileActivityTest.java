package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonArray;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.State;
import server.StubServer;
import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;

/**
 * The hub as a signed-in member opens it: balance and tabs from the stub server's profile and
 * notice, deep links, the update prompt, and logout from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private StubServer server;
    private State.Member member;
    private final List<ActivityController<ProfileActivity>> opened = new ArrayList<>();

    @Before
    public void signIn() {
        server = StubServer.start();
        member = server.state.addMember("fb-7", "Ana", "ana@mail.example", "device-7");
        server.state.credit(member, 1234, 2);
        Bundle login = new Bundle();
        login.putString("from", "facebook");
        login.putString("id", "fb-7");
        login.putString("name", "Ana");
        login.putString("email", "ana@mail.example");
        login.putString("access_token", "token");
        new LoginBackend().loginWithRegistration(login);
        new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null);
    }

    /**
     * Destroyed, so their receivers don't hear the next test's broadcasts.
     */
    @After
    public void stopServer() {
        for (ActivityController<ProfileActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Background tasks answer on the main thread.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ProfileActivity open(Intent intent) throws InterruptedException {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        opened.add(controller);
        settle();
        return controller.get();
    }

    private static List<String> startedActivities(ProfileActivity activity) {
        List<String> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            started.add(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        }
        return started;
    }

    private static int tabCount(ProfileActivity activity) {
        return ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount();
    }

    private static int currentTab(ProfileActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    @Test
    public void memberSeesBalanceAndTabsThenLogsOutFromSettings() throws Exception {
        ProfileActivity activity = open(null);

        assertEquals("1,234", ((TextView) activity.findViewById(R.id.profile_point)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.coin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vip).getVisibility());
        assertEquals(5, tabCount(activity));

        startedActivities(activity); // drops what the start opened
        ArrayList<View> help = new ArrayList<>();
        activity.findViewById(R.id.profile_toolbar).findViewsWithText(help, "Help", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        help.get(0).performClick();
        assertEquals("faq.page", shadowOf(activity).getNextStartedActivity().getStringExtra("webview.type.page"));

        shadowOf(activity).clickMenuItem(R.id.menu_profile_settings);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // The lock screen is off, so no PIN is asked for that it can't keep.
        assertEquals(View.GONE, settings.findViewById(R.id.security).getVisibility());

        int sessions = server.state.sessions.size();
        settings.findViewById(R.id.logout).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        assertTrue(settings.isFinishing());
        assertTrue(startedActivities(activity).contains(LoginActivity.class.getName()));
        assertFalse(ProfileBackend.hasProfile());
        assertEquals(sessions - 1, server.state.sessions.size());
    }

    @Test
    public void inviteTabOnlyWhenNoticeAllowsAndVipShowsInPlaceOfCoins() throws Exception {
        server.state.notice.addProperty("allow_invite", false);
        member.vip = true;

        ProfileActivity activity = open(null);

        assertEquals(4, tabCount(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.coin).getVisibility());

        // The VIP label (like the coin) opens the debug panel.
        activity.findViewById(R.id.vip).performClick();
        settle();
        Fragment profile = activity.getSupportFragmentManager().findFragmentByTag("profile_tag");
        assertNotNull(profile.getChildFragmentManager().findFragmentByTag("debug"));
    }

    @Test
    public void deepLinksOpenTheirTabOrPage() throws Exception {
        Intent history = new Intent().putExtra("profile.history", true);
        assertEquals(2, currentTab(open(history)));

        // Community comes after the invite tab once the notice has added it.
        Intent community = new Intent().putExtra("profile.viewpager.page", "community");
        assertEquals(4, currentTab(open(community)));

        // The lock screen's ad opens its offer page.
        Intent lockscreen = new Intent().putExtra("lockscreen_ad", "{\"ad_id\":\"1001\",\"app_id\":\"com.example.puzzlequest\"}")
                .putExtra("lockscreen_url", server.url() + "/click/?aid=1001");
        ActivityController<ProfileActivity> ad = Robolectric.buildActivity(ProfileActivity.class, lockscreen).setup();
        opened.add(ad);
        settle();
        assertTrue(startedActivities(ad.get()).contains(WebviewActivity.class.getName()));
        // Recreated, it does not open the ad again.
        ad.recreate();
        settle();
        assertFalse(startedActivities(ad.get()).contains(WebviewActivity.class.getName()));
    }

    @Test
    public void failedLogoutLeavesTheHubRefreshingOnResume() throws Exception {
        ActivityController<ProfileActivity> hub = Robolectric.buildActivity(ProfileActivity.class).setup();
        opened.add(hub);
        settle();
        // The session has already ended on the server, so the logout fails.
        server.state.sessions.clear();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("setting_activit_logout"));
        settle();

        server.state.notice.addProperty("version", "9.9");
        server.state.notice.addProperty("upgrade", "https://app.rewards.example/get/");
        hub.pause().resume();
        settle();
        assertEquals("Version 9.9 is available. Update now?", promptShown());
    }

    private static String promptShown() {
        String shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            }
        }
        return shown;
    }

    @Test
    public void newerVersionInTheNoticePromptsAnUpdate() throws Exception {
        server.state.notice.addProperty("version", "9.9");
        server.state.notice.addProperty("upgrade", "https://app.rewards.example/get/");

        open(null);

        assertEquals("Version 9.9 is available. Update now?", promptShown());
    }

    @Test
    public void installedPackageTheNoticeNamesIsPromptedForUninstallBeforeAnyUpdate() throws Exception {
        server.state.notice.addProperty("version", "9.9");
        server.state.notice.addProperty("upgrade", "https://app.rewards.example/get/");
        JsonArray uninstall = new JsonArray();
        uninstall.add("com.example.oldapp");
        server.state.notice.add("uninstall", uninstall);
        PackageInfo old = new PackageInfo();
        old.packageName = "com.example.oldapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);

        open(null);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upgrade_uninstalled_message), promptShown());
    }
}
