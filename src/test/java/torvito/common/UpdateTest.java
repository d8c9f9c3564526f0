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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import moo.locker.dialog.MigrateDialog;
import server.StubServer;
import torvito.activity.ProfileActivity;
import torvito.backend.model.NoticeResponse;
import torvito.receiver.PushNotificationTest;
import torvito.util.SharedPreferencesUtil;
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
        apk = new File(app.getExternalFilesDir(null), Utils.getAppName() + "/update/moolocker_9.1.apk");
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
        // An optional migrate link beside it leaves the upgrade link judged by itself.
        server.state.notice.addProperty("migrate", "market://details?id=com.moolocker.next");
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
    public void downloadOfUnknownLengthIsKept() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        files.start();
        System.setProperty("server.url", "http://127.0.0.1:" + files.getAddress().getPort());
        NoticeResponse notice = new NoticeResponse();
        notice.app = "moolocker";
        notice.version = "9.1";
        notice.upgrade = "http://download.example/update/com.moolocker.apk";
        Update.checkUpdate(app, notice, null);
        PushNotificationTest.settle();
        System.setProperty("server.url", server.url());
        files.stop(0);

        assertEquals(20000, apk.length());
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

    @Test
    public void migratePromptWithinFiveDaysNeedsNoForcedValue() throws Exception {
        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        PushNotificationTest.settle();
        new SharedPreferencesUtil(app).putInt("preft_prompt_update_timestamp", Utils.getNowSeconds());

        Update.promptUpdate(hub, new NoticeResponse(), true, false, null);
        assertNull(hub.getSupportFragmentManager().findFragmentByTag("migrate"));
    }
}
