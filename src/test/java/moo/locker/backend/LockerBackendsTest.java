package moo.locker.backend;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import moo.locker.backend.model.AdsResponse;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.core.AppCore;
import moo.locker.core.Result;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockerBackendsTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
        AppCore.init(context);
        CookieManager.getInstance().setCookie(server.url(), "session="
                + server.state.openSession(server.state.addMember("fb-1", "Ann", "ann@mail.example", "udid-1")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchesOneAdForTheLockScreen() {
        // A cookie a page set with no name.
        CookieManager.getInstance().setCookie(server.url(), "consent");
        Result result = new AdBackend().fetchAds();

        assertTrue(result.isSuccess());
        AdsResponse response = (AdsResponse) result.getData();
        assertEquals(1, response.ads.length);
        assertEquals("1001", response.ads[0].ad_id);
    }

    @Test
    public void noticeIsFetchedAndCached() {
        assertTrue(new NoticeBackend().fetchNotice().isSuccess());
        assertEquals("1.0", NoticeBackend.getCachedResponse().version);
    }

    @Test
    public void searchListIsSavedAndFoundAsSuggestion() throws InterruptedException {
        SearchBackend backend = new SearchBackend(context);
        backend.saveSearches(backend.getSearches());

        final List<AppSuggestion> found = new ArrayList<>();
        backend.searchSuggestions(context, "budget", 6, 0, new SearchBackend.SuggestionCallback() {
            @Override
            public void onSuggestions(List<AppSuggestion> list) {
                found.addAll(list);
            }
        }, true);
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Budget Book", found.get(0).getBody());
        assertEquals("budget", found.get(1).getBody());
    }
}
