package torvito.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import moo.locker.dialog.MigrateDialog;
import server.StubServer;
import torvito.activity.ProfileActivity;
import torvito.receiver.PushNotificationTest;
import torvito.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private StubServer server;
    private Application app;
    private File apk;

    @Before
    public void signIn() throws Exception {
        // FileProvider keeps the roots it has read, and Robolectric gives each test its own
        // external storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start();
        PushNotificationTest.signIn(server, "fb-9");
        apk = new File(Environment.getExternalStorageDirectory(), Utils.getAppName() + "/update/moolocker_9.1.apk");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The hub checks the notice on resume; the notice names an APK under the given key. */
    private ProfileActivity openHubWithNotice(String version, String key, String apkUrl) throws InterruptedException {
        server.state.notice.addProperty("version", version);
        server.state.notice.addProperty("app", "moolocker");
        server.state.notice.addProperty(key, apkUrl);
        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        PushNotificationTest.settle();
        return hub;
    }

    private static AlertDialog updatePrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private Intent nextStarted() throws InterruptedException {
        PushNotificationTest.settle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        openHubWithNotice("9.1", "upgrade", "http://download.example/update/com.moolocker.apk");

        assertTrue(apk.exists());
        AlertDialog prompt = updatePrompt();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.moolocker.provider/update/" + Utils.getAppName() + "/update/moolocker_9.1.apk",
                install.getData().toString());
    }

    @Test
    public void olderVersionIsLeftAlone() throws Exception {
        openHubWithNotice("0.9", "upgrade", "http://download.example/update/com.moolocker.apk");

        assertFalse(apk.getParentFile().exists());
        assertNull(updatePrompt());
    }

    @Test
    public void migrateNoticeDownloadsTheOtherAppAndInstallsItFromTheMigratePrompt() throws Exception {
        server.state.notice.addProperty("force_migrate", true);
        ProfileActivity hub = openHubWithNotice("1.0", "migrate", "http://download.example/update/com.moolocker.next.apk");

        MigrateDialog prompt = (MigrateDialog) hub.getSupportFragmentManager().findFragmentByTag("migrate");
        prompt.getDialog().findViewById(moo.locker.R.id.upgrade).performClick();
        Intent install = nextStarted();
        assertEquals("content://com.moolocker.provider/update/" + Utils.getAppName() + "/update/com.moolocker.next_1.0_upgrade.apk",
                install.getData().toString());
    }
}
