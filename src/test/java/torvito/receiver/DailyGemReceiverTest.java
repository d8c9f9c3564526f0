package torvito.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import torvito.activity.ProfileActivity;

import com.moolocker.R;

@RunWith(RobolectricTestRunner.class)
public class DailyGemReceiverTest {

    @Test
    public void dailyGemAlarmPostsANotificationOpeningTheOfferPage() {
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(app, DailyGemReceiver.class));
        ShadowLooper.idleMainLooper();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentTitle().toString().contains(app.getString(R.string.daily_gem_title_notification)));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("offer", open.getStringExtra("profile.viewpager.page"));
    }
}
