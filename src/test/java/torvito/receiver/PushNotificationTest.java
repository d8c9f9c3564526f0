package torvito.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import com.moolocker.R;

import server.State;
import server.StubServer;
import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.ProfileAdapter;
import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;
import torvito.core.BackgroundWorker;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private StubServer server;
    private State.Member member;
    private Application app;

    /** A signed-in member with the profile saved, as sign-in leaves it before opening the hub. */
    public static State.Member signIn(StubServer server, String sid) {
        State.Member member = server.state.addMember(sid, "Ana", sid + "@mail.example", "device-" + sid);
        Bundle login = new Bundle();
        login.putString("from", "facebook");
        login.putString("id", sid);
        login.putString("access_token", "token");
        new LoginBackend().loginWithRegistration(login);
        new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null);
        return member;
    }

    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the tasks that hubs of earlier tests left running deliver now, so that none of those
     * hubs takes the page that this test's push asks for.
     */
    private static void drainEarlierTasks() throws Exception {
        Field field = BackgroundWorker.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (executor.getActiveCount() > 0 || !main.isIdle()) {
            Thread.sleep(50);
            main.idle();
        }
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        drainEarlierTasks();
        member = signIn(server, "fb-8");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Delivers a push the way OneSignal hands it to the app's extender service; gives it as shown. */
    private Notification push(JSONObject data, String... buttons) throws Exception {
        JSONArray o = new JSONArray();
        for (String button : buttons) {
            o.put(new JSONObject().put("i", button).put("n", button));
        }
        JSONObject payload = new JSONObject().put("title", "MooCash").put("alert", "News")
                .put("custom", new JSONObject().put("a", data).toString()).put("o", o.toString());
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName())
                .putExtra("json_payload", payload.toString());
        Robolectric.buildIntentService(PushNotificationReceiver.class, intent).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private Intent opened(PendingIntent tap) throws Exception {
        tap.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void promotionPushIsSavedHitsItsGemLinkAndTheHubOpensIt() throws Exception {
        push(new JSONObject().put("promote_type", "invite").put("cashout_name", "Ben")
                .put("bg_link", "http://rewards.example/gem/?op=push&pid=7"));

        assertEquals(1, member.gems);
        assertEquals("Ben", new SharedPreferencesUtil(app).getString("cashout_name", null));

        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Intent page = shadowOf(hub).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("promotion_page", page.getStringExtra("webview.type.page"));
        assertEquals("invite", page.getStringExtra("promotion_type"));
    }

    @Test
    public void pushWithoutDataIsShown() throws Exception {
        assertEquals("MooCash", push(null).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappedPushOpensTheHubOnItsPage() throws Exception {
        Intent opened = opened(push(new JSONObject().put("page", "history")).contentIntent);

        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
        // The page is opened once the profile arrives, which on a busy machine takes longer than one settle.
        for (int i = 0; i < 10 && ProfileActivity.pendingPage != null; i++) {
            settle();
        }
        ViewPager tabs = (ViewPager) hub.findViewById(R.id.viewpager);
        assertEquals(((ProfileAdapter) tabs.getAdapter()).getTabIndex("history"), tabs.getCurrentItem());
    }

    @Test
    public void faqButtonOpensTheHubOnTheFaqPage() throws Exception {
        Intent opened = opened(push(new JSONObject(), "faq_id").actions[0].actionIntent);

        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("faq", opened.getStringExtra("profile.viewpager.page"));
    }

    @Test
    public void helpButtonOpensTheFacebookPage() throws Exception {
        Intent opened = opened(push(new JSONObject(), "help_id").actions[0].actionIntent);

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.facebook.com/1000000000000000", opened.getDataString());
    }

    @Test
    public void installReferrerCodeIsBroadcastToSignIn() {
        // A referrer that does not decode is dropped.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source%3Dx%2"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source%3Dx%26ivc%3DAB12"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent referral = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("login.referral.received")) {
                referral = intent;
            }
        }
        assertEquals("AB12", referral.getStringExtra("ivc"));
    }
}
