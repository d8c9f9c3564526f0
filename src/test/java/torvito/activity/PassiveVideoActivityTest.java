package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.State;
import server.StubServer;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Profile;
import torvito.util.SharedPreferencesUtil;

import com.fyber.Fyber;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.mediation.nativex.NativeXRewardVideoAdapter;
import com.moolocker.R;

@RunWith(RobolectricTestRunner.class)
public class PassiveVideoActivityTest {
    private StubServer server;

    @Before
    public void signIn() {
        server = StubServer.start();
        Bundle bundle = new Bundle();
        bundle.putString("from", "facebook");
        bundle.putString("id", "fb-video");
        bundle.putString("name", "Ana");
        bundle.putString("email", "ana@mail.example");
        bundle.putString("access_token", "token");
        assertTrue(new LoginBackend().register(bundle).isSuccess());
        assertTrue(new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null).isSuccess());
        assertTrue(new NoticeBackend().fetchUpdate().isSuccess());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void watchedVideoLowersVideosLeftAndTheNextFollows() {
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
        PassiveVideoActivity activity = Robolectric.buildActivity(PassiveVideoActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fb_native_ad).getVisibility());
        assertEquals("Learn More", ((Button) activity.findViewById(R.id.cta)).getText().toString());

        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RewardedVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(39, prefs.getInt("viedo_watched_left", 0));
        assertTrue(Fyber.getConfigs().getRewardedVideoAdapter() instanceof NativeXRewardVideoAdapter);

        RewardedVideoActivity player = Robolectric.buildActivity(RewardedVideoActivity.class, video).setup().get();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals("CLOSE_FINISHED", result.getStringExtra("ENGAGEMENT_STATUS"));

        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(38, prefs.getInt("viedo_watched_left", 0));
    }

    @Test
    public void watchedVideosAreCountedOnTheServerAndTheTenthAddsAGem() throws Exception {
        PassiveVideoActivity activity = Robolectric.buildActivity(PassiveVideoActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
            RewardedVideoActivity player = Robolectric.buildActivity(RewardedVideoActivity.class, video).setup().get();
            shadowOf(activity).receiveResult(video, Activity.RESULT_OK, shadowOf(player).getResultIntent());
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        }
        State.Member member = server.state.findBySid("fb-video");
        for (int i = 0; i < 100 && member.videosWatched < 10; i++) {
            Thread.sleep(50);
        }

        assertTrue(new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null).isSuccess());
        Profile profile = ProfileBackend.loadProfile().profile;
        assertEquals(10, profile.videos_watched);
        assertEquals(1, profile.videos_gem);
        assertEquals("1", profile.gems);
    }

    @Test
    public void atTheLimitNoVideoPlaysAndTheResetAlarmRestoresTheCountWithANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
        prefs.putInt("viedo_watched_left", 0);
        PassiveVideoActivity activity = Robolectric.buildActivity(PassiveVideoActivity.class).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(prefs.getInt("video_set_reset_time", 0) > 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent reset = shadowOf(alarms).getNextScheduledAlarm().operation;

        reset.send();
        ShadowLooper.idleMainLooper();

        assertEquals(40, prefs.getInt("viedo_watched_left", 0));
        assertEquals(0, prefs.getInt("video_set_reset_time", 0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentTitle().toString().contains(app.getString(R.string.video_limit_reset_title)));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("video", open.getStringExtra("profile.viewpager.page"));
    }
}
