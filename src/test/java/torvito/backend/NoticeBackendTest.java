package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import torvito.backend.model.NoticeResponse;
import torvito.core.Error;
import torvito.core.Result;

@RunWith(RobolectricTestRunner.class)
public class NoticeBackendTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fetchedNoticeIsParsedWithDefaultsAndCached() {
        assertNull(NoticeBackend.getCachedUpdate());

        Result result = new NoticeBackend().fetchUpdate();

        assertTrue(result.isSuccess());
        NoticeResponse notice = (NoticeResponse) result.getData();
        assertEquals("stub-app-key", notice.app_key);
        assertEquals(40, notice.video.limit);
        assertNotNull(notice.code);
        assertNotNull(notice.adcolony_video);

        // The cached copy is what the server sent, read back without the network.
        server.state.notice.addProperty("app_key", "changed-on-server");
        assertEquals("stub-app-key", NoticeBackend.getCachedUpdate().app_key);
        assertEquals(10, NoticeBackend.getCachedUpdate().fail_postback_gem.min_use_minute);
    }

    @Test
    public void offlineDeviceGetsOfflineAndKeepsNoCache() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Result result = new NoticeBackend().fetchUpdate();

        assertFalse(result.isSuccess());
        assertEquals(Error.OFFLINE, result.getError());
        assertNull(NoticeBackend.getCachedUpdate());
    }

    @Test
    public void unreachableServerGivesNetwork() {
        System.setProperty("server.url", "http://127.0.0.1:1");

        Result result = new NoticeBackend().fetchUpdate();

        assertEquals(Error.NETWORK, result.getError());
        assertEquals(Error.NETWORK.getMessage(), result.getMessage());
    }
}
