package torvito.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.jobdispatcher.JobParameters;
import com.moolocker.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.concurrent.Callable;

import server.State;
import server.StubServer;
import torvito.activity.PendingActivity;
import torvito.activity.ProfileActivity;
import torvito.adapter.HistoryAdapter;
import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.OfferNativeAd;
import torvito.backend.AdBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.HistoryResponse;
import torvito.core.App;
import torvito.database.SyncTable;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.util.Utils;

/**
 * An offer clicked on the wall, its app installed, opened from the pending list and removed: the
 * receiver queues each step, the sync job reports it and the history follows.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {
    private StubServer server;
    private State.Member member;
    private Application app;
    private JobScheduler jobs;
    private ProfileActivity hub;

    @Before
    public void signIn() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        jobs = (JobScheduler) app.getSystemService(JobScheduler.class);
        // The app keeps one dispatcher for its life; each test has an app of its own.
        ReflectionHelpers.setStaticField(InstalledBackend.class, "jobDispatcher", null);
        // Nor is a reload left flagged by an earlier test's app.
        ProfileHistoryTabFragment.setReloadPending(false);
        Bundle login = new Bundle();
        login.putString("id", "fb-8");
        login.putString("name", "Ana");
        login.putString("email", "ana@mail.example");
        assertTrue(new LoginBackend().register(login).isSuccess());
        member = server.state.findBySid("fb-8");
        assertTrue(new ProfileBackend(app).fetchProfile(null).isSuccess());
        // The hub listens for installs while it is open.
        hub = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    static SyncTable row(String appId) {
        return Select.from(SyncTable.class).where(Condition.prop("app_id").eq((Object) appId)).first();
    }

    /**
     * Runs the sync job that the app scheduled, as the JobScheduler would.
     */
    void runScheduledSync(Callable<Boolean> done) throws Exception {
        JobInfo job = jobs.getPendingJob("sync_service".hashCode());
        assertNotNull(job);
        assertEquals(SyncService.class.getName(), job.getService().getClassName());
        jobs.cancelAll();
        Robolectric.setupService(SyncService.class).onStartJob(new JobParameters() {
            @Override
            public String getTag() {
                return "sync_service";
            }
        });
        await(done);
    }

    Ad clickOffer(String adId) {
        Ad chosen = null;
        for (Ad ad : ((AdsResponse) new AdBackend().fetchAds().getData()).ads) {
            if (ad.ad_id.equals(adId)) chosen = ad;
        }
        torvito.common.Ad.handleAdClick(hub, chosen, chosen.tracking_link, true);
        assertEquals(1, row(chosen.app_id).getStatus());
        return chosen;
    }

    /**
     * The store installs the app (with a launcher) and the system tells of it.
     */
    void installFromStore(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        app.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        broadcast(Intent.ACTION_PACKAGE_ADDED, pkg, false);
    }

    void broadcast(String action, String pkg, boolean replacing) {
        jobs.cancelAll();
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The hub may have started the double bonus, which doubles an offer's coins.
     */
    int paidTimes() {
        return server.state.doubleBonusOn(member) ? 2 : 1;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The screen's own tab gets its history first: a task still running would hand its answer to
     * the new tab without the fields that its onTask set on the old one.
     */
    static void replaceTab(PendingActivity screen, ProfileHistoryTabFragment tab) throws Exception {
        final SwipeRefreshLayout own = (SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !own.isRefreshing();
            }
        });
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.container, tab).commitNow();
    }

    static int rows(RecyclerView list, Class<?> kind) {
        HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (kind.isInstance(adapter.getItemAt(i))) rows++;
        }
        return rows;
    }

    @Test
    public void clickedOfferInstalledThenOpenedFromPendingListIsCompletedAndPaid() throws Exception {
        final Ad ad = clickOffer("1002");
        installFromStore(ad.app_id);
        assertEquals(2, row(ad.app_id).getStatus());
        runScheduledSync(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(ad.app_id).getStatus() == 4;
            }
        });
        assertEquals("pending", member.installs.get("1002").status);

        Intent intent = new Intent(app, PendingActivity.class).putExtra("type", 1);
        final PendingActivity pending = Robolectric.buildActivity(PendingActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(pending.getWindow().getDecorView(), ad.title) != null;
            }
        });
        // Its install has no steps to follow, so help asks for tips on reaching support.
        pending.findViewById(R.id.help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pending.getSupportFragmentManager().findFragmentByTag("give_tip_dialog"));

        jobs.cancelAll();
        final int before = member.coins;
        pending.findViewById(R.id.open).performClick();
        assertEquals(5, row(ad.app_id).getStatus());
        runScheduledSync(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "completed".equals(member.installs.get("1002").status);
            }
        });
        assertEquals(before + 300 * paidTimes(), member.coins);

        final ProfileHistoryTabFragment tab = ProfileHistoryTabFragment.newInstance(null);
        pending.getSupportFragmentManager().beginTransaction().replace(R.id.container, tab).commitNow();
        tab.refresh();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(tab.getView(), ad.title) != null;
            }
        });
        assertNotNull(findText(tab.getView(), "300"));
        assertEquals(6, row(ad.app_id).getStatus());
        // Removing a completed app is not reported.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, ad.app_id, false);
        assertEquals(6, row(ad.app_id).getStatus());
    }

    @Test
    public void removedAppIsReportedAndLeavesHistoryButAnUpdateIsNot() throws Exception {
        final Ad ad = clickOffer("1003");
        installFromStore(ad.app_id);
        runScheduledSync(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(ad.app_id).getStatus() == 4;
            }
        });
        broadcast(Intent.ACTION_PACKAGE_REMOVED, ad.app_id, true);
        assertEquals(4, row(ad.app_id).getStatus());

        broadcast(Intent.ACTION_PACKAGE_REMOVED, ad.app_id, false);
        assertEquals(3, row(ad.app_id).getStatus());
        runScheduledSync(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(ad.app_id).getStatus() == 7;
            }
        });
        assertEquals("uninstalled", member.installs.get("1003").status);
        HistoryResponse history = (HistoryResponse) new ProfileBackend(app).fetchHistory("offer").getData();
        assertEquals(0, history.pending.length);
        assertEquals(0, history.completed.length);
    }

    @Test
    public void historyDropsAnEntryWithAnIdButNoName() {
        HistoryResponse history = App.getGson().fromJson("{\"success\":true,\"message\":\"\",\"pending\":[{\"id\":1}],\"completed\":[]}", HistoryResponse.class);
        assertEquals(0, history.pending.length);
    }

    @Test
    @Config(qualifiers = "w1000dp")
    public void historyTabShowsWhatArrivesOnAReloadAndWhileTheListScrolls() throws Exception {
        final ActivityController<PendingActivity> screen = Robolectric.buildActivity(PendingActivity.class).setup();
        final ProfileHistoryTabFragment tab = ProfileHistoryTabFragment.newInstance(null);
        replaceTab(screen.get(), tab);
        String[][] offers = {{"1001", "Puzzle Quest"}, {"1002", "Budget Book"}, {"1003", "Run Tracker"}};
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recycle_view);
        for (int i = 0; i < offers.length; i++) {
            assertTrue(InstalledBackend.postNewInstalledApp(clickOffer(offers[i][0]), Utils.getNowSeconds()).isSuccess());
            if (i == 0) {
                tab.refresh();
            } else if (i == 1) {
                // An app opened from a list flags the reload, which the tab does when it resumes.
                ProfileHistoryTabFragment.setReloadPending(true);
                screen.pause().resume();
            } else {
                // A result that comes while the list scrolls shows once it stops.
                ReflectionHelpers.callInstanceMethod(list, "setScrollState", ClassParameter.from(int.class, RecyclerView.SCROLL_STATE_DRAGGING));
                tab.refresh();
                final SwipeRefreshLayout spinner = (SwipeRefreshLayout) tab.getView().findViewById(R.id.swipeRefreshLayout);
                await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return !spinner.isRefreshing();
                    }
                });
                ReflectionHelpers.callInstanceMethod(list, "setScrollState", ClassParameter.from(int.class, RecyclerView.SCROLL_STATE_IDLE));
            }
            final String title = offers[i][1];
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return findText(tab.getView(), title) != null;
                }
            });
        }
    }

    @Test
    public void retentionOfferStaysPendingAndItsOpenPaysOnceADay() {
        Ad ad = clickOffer("1001");
        assertTrue(InstalledBackend.postNewInstalledApp(ad, Utils.getNowSeconds()).isSuccess());
        int before = member.coins;
        assertTrue(InstalledBackend.postOpenedApp(ad, Utils.getNowSeconds()).isSuccess());
        before += 800 * paidTimes();
        assertEquals(before, member.coins);

        HistoryResponse history = (HistoryResponse) new ProfileBackend(app).fetchHistory("offer").getData();
        assertEquals(0, history.completed.length);
        Ad retention = (Ad) history.pending[0];
        assertTrue(retention.retention && retention.opened && retention.retention_active);
        assertEquals(5, row(ad.app_id).getStatus());

        InstalledBackend.postOpenedAppRequest(retention, Utils.getNowSeconds(), true);
        InstalledBackend.postOpenedAppRequest(retention, Utils.getNowSeconds(), true);
        assertEquals(before + 50, member.coins);
        history = (HistoryResponse) new ProfileBackend(app).fetchHistory("offer").getData();
        assertFalse(((Ad) history.pending[0]).retention_active);
    }

    /**
     * Robolectric counts every package as installed; a phone throws for one that is not.
     */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class InstalledPackagesShadow extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int[] getPackageGids(String packageName) throws PackageManager.NameNotFoundException {
            getPackageInfo(packageName, 0);
            return new int[0];
        }
    }

    @Test
    @Config(shadows = InstalledPackagesShadow.class)
    public void retentionOfferWhoseAppIsGoneShowsOnceAsCompleted() throws Exception {
        Ad ad = clickOffer("1001");
        assertTrue(InstalledBackend.postNewInstalledApp(ad, Utils.getNowSeconds()).isSuccess());
        HistoryResponse history = (HistoryResponse) new ProfileBackend(app).fetchHistory("offer").getData();

        Intent intent = new Intent(app, PendingActivity.class).putExtra("type", 1);
        PendingActivity pending = Robolectric.buildActivity(PendingActivity.class, intent).setup().get();
        ProfileHistoryTabFragment tab = ProfileHistoryTabFragment.newInstance(null);
        replaceTab(pending, tab);
        tab.refresh();
        final RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recycle_view);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list, OfferNativeAd.class) == 1;
            }
        });
        assertEquals(1, rows(list, HistoryCompletedApp.class));
        // A response with no completed list.
        history.completed = null;
        ((HistoryAdapter) list.getAdapter()).setData(history, new HashMap<String, SyncTable>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(list, HistoryCompletedApp.class));
    }
}
