package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import com.google.gson.JsonElement;
import com.moolocker.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import server.State;
import server.StubServer;
import torvito.activity.GigsActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferQuest;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Quest;
import torvito.receiver.DailyGemReceiver;
import torvito.service.HeadRequestService;
import torvito.util.Utils;

/**
 * The offers tab in the hub, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class OfferTabFragmentTest {
    private StubServer server;
    private State.Member member;
    private ActivityController<ProfileActivity> hub;
    private Fragment profile;
    private RecyclerView list;

    @Before
    public void signIn() {
        server = StubServer.start();
        Bundle login = new Bundle();
        login.putString("id", "fb-7");
        login.putString("email", "eve@mail.example");
        assertTrue(new LoginBackend().register(login).isSuccess());
        member = server.state.findBySid("fb-7");
        new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null);
    }

    @After
    public void stop() {
        // Pausing stops the tab's double-coin timer.
        if (hub != null) hub.pause();
        server.stop();
    }

    private void openTab() throws Exception {
        hub = Robolectric.buildActivity(ProfileActivity.class).setup();
        await(() -> {
            profile = hub.get().getSupportFragmentManager().findFragmentByTag("profile_tag");
            for (Fragment tab : profile == null ? new ArrayList<Fragment>() : profile.getChildFragmentManager().getFragments()) {
                if (tab instanceof OfferTabFragment) list = (RecyclerView) tab.getView().findViewById(R.id.recycle_view);
            }
            return list != null && shown().contains("Partner offers");
        });
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    private static void settle(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Background tasks answer on the main thread, some time later. */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) settle(1);
    }

    private String awaitShown(String text) throws Exception {
        await(() -> shown().contains(text));
        return shown();
    }

    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(list, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) texts.append(((TextView) view).getText()).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The row showing the text, or else the row holding a view with the id. */
    private View row(String text, int id) {
        shown();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder texts = new StringBuilder();
            collect(list.getChildAt(i), texts);
            if (text != null ? texts.toString().contains(text) : list.getChildAt(i).findViewById(id) != null) return list.getChildAt(i);
        }
        return null;
    }

    private void click(View view) throws Exception {
        view.performClick();
        settle(3);
    }

    private DialogFragment dialog(FragmentManager fragments, String tag) throws Exception {
        await(() -> fragments.findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private DialogFragment dialog(String tag) throws Exception {
        return dialog(hub.get().getSupportFragmentManager(), tag);
    }

    private void confirm(String dialogTag) throws Exception {
        click(dialog(dialogTag).getDialog().findViewById(R.id.positive_button));
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void memberSeesTheServersOffersAndOneOpensThroughTheInstallDialogsToItsTrackingLink() throws Exception {
        openTab();
        String shown = awaitShown("Run Tracker");
        for (String title : new String[]{"Puzzle Quest", "Budget Book", "Run Tracker", "first week. Ends in ", "Learn More"}) assertTrue(shown, shown.contains(title));

        click(row("Run Tracker", 0));
        confirm("low_performance_dialog");
        TextView step = (TextView) dialog("install_dialog").getDialog().findViewById(R.id.install_step);
        assertTrue(step.getText().toString().startsWith("Open Run Tracker, allow location"));
        confirm("install_dialog");

        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = started();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("tracking_url").contains("/click/?aid=1003&sid=" + member.id));
    }

    @Test
    public void skippedOfferIsReportedAndDropsOut() throws Exception {
        openTab();
        awaitShown("Puzzle Quest");
        click(row("Puzzle Quest", 0).findViewById(R.id.offer_ad_options));
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        settle(2);
        confirm("skip_ad_dialog");
        await(() -> !shown().contains("Puzzle Quest"));

        assertEquals("skipped", member.installs.get("1001").status);
        Intent head = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeadRequestService.class.getName(), head.getComponent().getClassName());
        assertTrue(head.getStringExtra("tracking_url").contains("aid=1001"));
        String shown = shown();
        assertFalse(shown, shown.contains("Puzzle Quest"));
        assertTrue(shown, shown.contains("Budget Book"));
    }

    @Test
    public void dailyGemClaimAddsAGemAndSetsTheNextGemAlarm() throws Exception {
        openTab();
        click(row(null, R.id.spin).findViewById(R.id.spin));

        String next = RuntimeEnvironment.getApplication().getString(R.string.claim_daily_gem_time, "");
        String shown = awaitShown(next);
        assertTrue(member.gems + " " + shown, shown.contains(next));
        assertEquals(1, member.gems);
        assertEquals("1", ((TextView) row(null, R.id.gem).findViewById(R.id.gem)).getText().toString());
        dialog("gem_dialog");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DailyGemReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(fired, 0).size());
        assertEquals(System.currentTimeMillis() + 86400 * 1000L, alarm.triggerAtTime, 60000);

        // The row scrolls back onto another holder while the countdown runs.
        OfferAdapter adapter = (OfferAdapter) list.getAdapter();
        int at = list.getChildAdapterPosition(row(null, R.id.spin));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(at));
        adapter.onBindViewHolder(holder, at);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((TextView) holder.itemView.findViewById(R.id.spin_text)).getText().toString().startsWith(next));
    }

    @Test
    public void rowTimersTickOnlyOnTheirLatestRow() {
        ProfileResponse profile = ProfileBackend.loadProfile();
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // No notice is cached yet, so the misc row starts no video countdown.
        OfferMisc misc = new OfferMisc(profile);
        misc.bind(new OfferMisc.ViewHolder(inflater.inflate(R.layout.layout_offer_misc, null)), 0);
        misc.updateProfile(profile);

        profile.profile.quest = new Quest();
        profile.profile.quest.content = "Ends in %s";
        profile.profile.quest.quest_end_time = Utils.getNowSeconds() + 100;
        OfferQuest quest = new OfferQuest(profile);
        View first = inflater.inflate(R.layout.layout_offer_quest, null);
        quest.bind(new OfferQuest.ViewHolder(first), 0);
        quest.bind(new OfferQuest.ViewHolder(inflater.inflate(R.layout.layout_offer_quest, null)), 0);
        quest.stopTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", ((TextView) first.findViewById(R.id.quest_sub_content)).getText().toString());
    }

    @Test
    public void doubleCoinDialogStartsTheBonusAndOffersPayTwice() throws Exception {
        openTab();
        settle(100);

        dialog(profile.getChildFragmentManager(), "double_coin_dialog");
        String shown = awaitShown("Puzzle Quest|1600|");
        assertTrue(server.state.doubleBonusOn(member));
        assertTrue(shown, shown.contains("Install apps (double coins ") && shown.contains("Puzzle Quest|1600|"));
    }

    @Test
    public void offerWallAloneEnabledStillListsOffers() throws Exception {
        for (String source : new String[]{"gig", "video"}) server.state.notice.getAsJsonObject(source).addProperty("enable", false);
        server.state.notice.addProperty("allow_daily_gem", false);
        openTab();

        assertTrue(awaitShown("Puzzle Quest").contains("Puzzle Quest"));
    }

    @Test
    public void offersThatFailToLoadShowTheErrorAndLoadOnRetry() throws Exception {
        // The server fails on an offer that lacks its app id.
        JsonElement appId = server.state.offers.get("1001").remove("app_id");
        openTab();
        await(() -> hub.get().findViewById(R.id.snackbar_action) != null);
        TextView message = (TextView) hub.get().findViewById(R.id.snackbar_text);
        assertEquals(torvito.core.Error.NETWORK.getMessage(), message.getText().toString());

        server.state.offers.get("1001").add("app_id", appId);
        click(hub.get().findViewById(R.id.snackbar_action));
        assertTrue(awaitShown("Puzzle Quest").contains("Puzzle Quest"));
    }

    @Test
    public void emptyOfferListShowsTheNoOfferRow() throws Exception {
        server.state.offers.clear();
        openTab();

        String none = RuntimeEnvironment.getApplication().getString(R.string.no_ads);
        assertTrue(awaitShown(none).contains(none));
        dialog("no_app_offer_dialog");

        // On a VPN, with a profile that carries no click counts.
        ProfileResponse profile = ProfileBackend.loadProfile();
        profile.profile.current_vpn_click = profile.profile.max_vpn_click = null;
        AdsResponse ads = new AdsResponse();
        ads.ads = new Ad[0];
        System.setProperty("http.proxyHost", "10.0.0.2");
        try {
            ((OfferAdapter) list.getAdapter()).setData(ads, profile, NoticeBackend.getCachedUpdate());
            assertTrue(shown().contains(none));
            // With offers, neither they nor the VIP row that needs the counts show.
            Ad ad = new Ad();
            ad.title = "Solo offer";
            ads.ads = new Ad[]{ad};
            ((OfferAdapter) list.getAdapter()).setData(ads, profile, NoticeBackend.getCachedUpdate());
            assertFalse(shown().contains(ad.title));
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void gigCategoriesPartnersAndAffiliatesOpenTheirPages() throws Exception {
        server.state.notice.getAsJsonObject("peanutlab").addProperty("enable", true);
        openTab();

        awaitShown("Short surveys");
        click(row("Short surveys", 0));
        Intent gigs = started();
        assertEquals(GigsActivity.class.getName(), gigs.getComponent().getClassName());
        assertEquals("https://app.rewards.example/tasks/?cat=survey", gigs.getStringExtra("filter_link"));

        OfferAdapter adapter = (OfferAdapter) list.getAdapter();
        shown();
        for (int type : new int[]{2, 0}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                Object item = adapter.getItem(list.getChildAdapterPosition(list.getChildAt(i)));
                if (item instanceof OfferPartner && ((OfferPartner) item).getPartnerType() == type) click(list.getChildAt(i));
            }
            confirm("third_party_dialog");
        }
        // The latest start comes first.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("https://surveyhub.example/?src=moo", started().getDataString());
        Intent peanutLabs = started();
        assertEquals("peanutlabs_page", peanutLabs.getStringExtra("webview.type.page"));
        assertTrue(peanutLabs.getStringExtra("pl_url").endsWith("=" + member.id));
    }
}
