package moo.locker.database;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import moo.locker.backend.LockscreenBackend;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.SharedSettingsStore;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.core.AppCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockerDatabaseTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppCore.init(context);
    }

    @Test
    public void lockScreenTurnPassesToTheNextPinnedApp() {
        LockscreenBackend backend = new LockscreenBackend(context);
        backend.setPriority(0, context);
        LockscreenTableDao dao = AppCore.getDaoSession().getLockscreenTableDao();
        dao.insert(new LockscreenTable(null, "com.sibling_app", false, true, 0));
        dao.insert(new LockscreenTable(null, "com.siblingXapp", false, true, 0));

        assertTrue(backend.verifyOpenLockscreen(context));
        backend.rotateActiveItem(context);
        assertFalse(backend.verifyOpenLockscreen(context));

        // eq, not like: the underscore matches no other package
        backend.setDisplayForPackage("com.sibling_app", false);
        assertEquals(1, dao.queryBuilder().where(LockscreenTableDao.Properties.Pinned.eq(false)).count());
    }

    @Test
    public void pinIsStoredEncodedAndReadBack() {
        SharedSettingsStore store = new SharedSettingsStore(context);
        store.saveSettings(false, true, true, 1, "1234");

        assertEquals("1234", store.getCode());
        assertEquals(1, store.getLevel());
        SharedTable row = AppCore.getDaoSession().getSharedTableDao().loadAll().get(0);
        assertNotEquals("1234", row.getLabel());
    }

    @Test
    public void searchHistoryListsInstalledAppsFirstAndDropsRemovedOnes() {
        SearchBackend backend = new SearchBackend(context);
        backend.recordHistory("pizza", "web", "{\"title\":\"pizza\",\"type\":\"web\"}");
        backend.recordHistory("Maps", "installed", "{\"title\":\"Maps\",\"type\":\"offer\",\"app_id\":\"com.maps\"}");

        List<AppSuggestion> history = backend.getSuggestionHistory();
        assertEquals(2, history.size());
        assertEquals("Maps", history.get(0).getBody());

        backend.removeHistory("com.maps");
        assertEquals(1, backend.getSuggestionHistory().size());
    }
}
