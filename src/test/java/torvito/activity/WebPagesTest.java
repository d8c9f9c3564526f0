package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.moolocker.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.State;
import server.StubServer;
import torvito.backend.Link;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.Http;
import torvito.fragment.FaqWebViewFragment;
import torvito.fragment.GigsTabFragment;
import torvito.fragment.GigsWebViewFragment;
import torvito.fragment.LuckyDrawTabFragment;
import torvito.fragment.LuckyDrawWebViewFragment;
import torvito.fragment.PeanutLabsFragment;
import torvito.fragment.PromotionFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.WebviewFragment;

/**
 * The app opens each page, the stub server serves it, the test does what its script does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private StubServer server;
    private State.Member member;

    @Before
    public void signIn() throws Exception {
        server = StubServer.start();
        // A device allows CookieSyncManager.getInstance() once a WebView exists; Robolectric wants this.
        CookieSyncManager.createInstance(context);
        // Each test has a new CookieManager; the app's client (static) would keep the last one.
        java.lang.reflect.Field client = Http.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        server.state.notice.addProperty("is_staff", true);
        member = server.state.addMember("fb-9", "Ana", "ana@mail.example", "device-9");
        server.state.credit(member, 6000, 0);
        Bundle login = new Bundle();
        login.putString("from", "facebook");
        login.putString("id", "fb-9");
        login.putString("name", "Ana");
        login.putString("email", "ana@mail.example");
        login.putString("access_token", "token");
        new LoginBackend().loginWithRegistration(login);
        new ProfileBackend(context).fetchProfile(null);
        new NoticeBackend().fetchUpdate();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        for (String action : new String[]{"webview.receiver", "luck_draw_finish", "force_refresh"}) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WebviewActivity open(Intent intent) throws InterruptedException {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private Intent page(String type, String key, String value) {
        return new Intent(context, WebviewActivity.class).putExtra("webview.type.page", type).putExtra(key, value);
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static WebView web(Fragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.web);
    }

    /** What the WebView gets for a URL (GET with its headers, or a form POST). */
    private String fetch(String url, Map<String, String> headers, boolean post) throws Exception {
        URL placeholder = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + placeholder.getFile()).openConnection();
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(server.url() + "/"));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (post) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new byte[0]);
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String load(WebView web) throws Exception {
        return fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders(), false);
    }

    /** The page finished: the app evaluates the variable and gets its value in an alert. */
    private static void finish(WebView web, String url, String html, String variable) throws InterruptedException {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        Matcher id = Pattern.compile("return '(\\d+)\\|' \\+ " + variable).matcher(shadowOf(web).getLastLoadedUrl());
        assertTrue(id.find());
        Matcher value = Pattern.compile("var " + variable + " = '(.*?)';").matcher(html);
        String text = value.find() ? value.group(1).replace("\\'", "'").replace("\\\\", "\\") : "undefined";
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, id.group(1) + "|" + text, new JsResult(result -> { }));
        settle();
    }

    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length < 2 || method.getParameterTypes()[1] == (args[1] instanceof Integer ? int.class : String.class))) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) throws InterruptedException {
        settle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void eachPageOpensItsFragmentOnItsUrlWithHeaders() throws Exception {
        String draw = Link.redeemDrawsUrl.replace("redeem_draws", "redeem_draw") + "id=1";
        Object[][] pages = {
                {page("redeem.type.page", "tracking_url", Link.cashoutUrl + "ty=redeem"), RedeemWebViewFragment.class, Link.cashoutUrl + "ty=redeem&", "Cash out"},
                {page("other_page", "other_url", Link.profileChartUrl), WebviewFragment.class, Link.profileChartUrl, "Ana: 6,000"},
                {page("gigs_page", "gigs_link", Link.taskUrl + "tid=1"), GigsWebViewFragment.class, Link.taskUrl + "tid=1", "Share our page"},
                {page("lucky_draw_page", "lucky_draw_link", draw), LuckyDrawWebViewFragment.class, draw, "Not drawn yet"},
                {page("faq.page", "x", "").putExtra("focus_referral", true), FaqWebViewFragment.class, Link.rewardsProfileUrl + "ty=faq#referral", "How do invites work?"},
        };
        for (Object[] each : pages) {
            Fragment fragment = shown(open((Intent) each[0]));
            assertEquals(each[1], fragment.getClass());
            WebView web = web(fragment);
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith((String) each[2]));
            assertEquals("stub-app-key", shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));
            assertNotNull(shadowOf(web).getLastAdditionalHttpHeaders().get("App-Hash"));
            String html = load(web);
            assertTrue(html, html.contains((String) each[3]));
        }

        WebviewActivity surveys = open(page("peanutlabs_page", "pl_url", "https://peanutlabs.example/?uid=1"));
        // Back to it from a screen put over it on the back stack, its new view loads the page again.
        surveys.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
        settle();
        surveys.getSupportFragmentManager().popBackStackImmediate();
        WebView peanutLabs = web(shown(surveys));
        assertEquals("https://peanutlabs.example/?uid=1", shadowOf(peanutLabs).getLastLoadedUrl());
        Fragment promotion = shown(open(page("promotion_page", "promotion_type", "invite")));
        assertTrue(promotion instanceof PromotionFragment);
        assertEquals(context.getString(R.string.promotion_invite_title), ((TextView) promotion.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void storeLinksWithoutAStoreAppStayOnTheOfferPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebviewActivity activity = open(page("offer.page", "tracking_url", server.url() + "/click/?aid=1001"));
        WebView web = web(shown(activity));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.puzzlequest");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.puzzlequest", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.budgetbook");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.budgetbook", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pagesOwnAlertIsLeftAloneAndAPickedPhotoGoesBackWithItsSize() throws Exception {
        WebviewActivity activity = open(page("gigs_page", "gigs_link", Link.taskUrl + "tid=1"));
        WebView web = web(shown(activity));
        shadowOf(web).getWebChromeClient().onJsAlert(web, Link.taskUrl + "tid=1", "Saved!", new JsResult(result -> { }));

        ContentValues picked = new ContentValues();
        picked.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        picked.put(MediaStore.Images.Media.SIZE, 5 * 1024);
        Uri photo = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        call(shadowOf(web).getJavascriptInterface("gigs"), "openGallery", "upload");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));

        String sent = shadowOf(web).getLastLoadedUrl();
        assertTrue(sent, sent.startsWith("javascript:upload(\"") && sent.endsWith("\",5.0)"));
    }

    @Test
    public void gigLinkOpensItsPageOnceAndNewGigStillOpensAfterAPause() throws Exception {
        Intent intent = new Intent(context, GigsActivity.class).putExtra("gigs_link", Link.taskUrl + "tid=1");
        ActivityController<GigsActivity> gigs = Robolectric.buildActivity(GigsActivity.class, intent).setup();
        settle();
        assertEquals(Link.taskUrl + "tid=1", shadowOf(gigs.get()).getNextStartedActivity().getStringExtra("gigs_link"));
        gigs.recreate();
        settle();
        assertNull(shadowOf(gigs.get()).getNextStartedActivity());

        // A dialog-style screen on top pauses it without stopping it.
        gigs.pause().resume();
        gigs.get().findViewById(R.id.fab).performClick();
        assertEquals(context.getString(R.string.gigs_new), shadowOf(gigs.get()).getNextStartedActivity().getStringExtra("gigs_title"));
    }

    @Test
    public void redeemingOnTheCashOutPageTakesTheCoinsAndClosesThePage() throws Exception {
        WebviewActivity activity = open(page("redeem.type.page", "tracking_url", Link.cashoutUrl + "ty=redeem"));
        WebView web = web(shown(activity));
        assertTrue(load(web).contains("Balance: 6,000 coins"));

        String redeemed = fetch(Link.cashoutUrl + "op=redeem&cty=paypal", null, true);
        finish(web, Link.cashoutUrl + "op=redeem&cty=paypal", redeemed, "moolocker");

        assertTrue(activity.isFinishing());
        assertTrue(broadcasts.get(0).getBooleanExtra("redeem_tab_scroll_top", false));
        assertEquals("luck_draw_finish", broadcasts.get(1).getAction());
        // The hub shows the balance it fetches when it comes back.
        assertEquals("5,000", ((ProfileResponse) new ProfileBackend(context).fetchProfile(null).getData()).profile.coin);
    }

    @Test
    public void refreshOnAPageOfItsOwnRefreshesTheHubAndReloads() throws Exception {
        WebviewActivity activity = open(page("other_page", "other_url", Link.playUrl + "?play=1"));
        WebView web = web(shown(activity));

        call(shadowOf(web).getJavascriptInterface("webview"), "performClick", "refresh", "");
        settle();

        assertEquals("force_refresh", broadcasts.get(0).getAction());
        assertEquals(Link.playUrl + "?play=1", shadowOf(web).getLastLoadedUrl());
        assertNotNull(dialog(activity, "gem_dialog"));
    }

    @Test
    public void serverDialogShowsItsTitleAndButtonsOncePerType() throws Exception {
        WebviewActivity activity = open(page("other_page", "other_url", Link.profileChartUrl));
        WebView web = web(shown(activity));
        Matcher show = Pattern.compile("community.showDialog\\('(.*?)', '(.*?)'\\);").matcher(load(web));
        assertTrue(show.find());
        Object bridge = shadowOf(web).getJavascriptInterface("webview");

        call(bridge, "showDialog", show.group(1), show.group(2));
        DialogFragment shown = dialog(activity, "dialog_template");
        assertEquals("Community rules", ((TextView) shown.getView().findViewById(R.id.title)).getText().toString().trim());
        TextView button = (TextView) ((ViewGroup) shown.getView().findViewById(R.id.buttons)).getChildAt(0);
        assertEquals("Got it", button.getText().toString());
        button.performClick();
        assertNull(dialog(activity, "dialog_template"));

        call(bridge, "showDialog", show.group(1), show.group(2));
        assertNull(dialog(activity, "dialog_template"));
        // With an expiry the dialog comes back only once that time has passed.
        call(bridge, "showDialog", "tips", show.group(2), 3600);
        dialog(activity, "dialog_template").dismiss();
        call(bridge, "showDialog", "tips", show.group(2), 3600);
        assertNull(dialog(activity, "dialog_template"));
        // A button with a callback and no type runs the callback and closes.
        call(bridge, "showDialog", "", "{\"buttons\":[{\"name\":\"Go\",\"callback\":\"go()\"}]}");
        ((ViewGroup) dialog(activity, "dialog_template").getView().findViewById(R.id.buttons)).getChildAt(0).performClick();
        assertNull(dialog(activity, "dialog_template"));
        assertEquals("javascript:go()", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void luckyDrawTabsKeepTheirOwnPagesAndTheTicketCountGoesBackToThePage() throws Exception {
        ActivityController<LuckyDrawActivity> controller = Robolectric.buildActivity(LuckyDrawActivity.class).setup();
        settle();
        for (int round = 0; round < 2; round++) {
            ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewpager);
            String[] urls = {Link.redeemDrawsUrl, Link.redeemDrawsUrl + "vw=win", Link.redeemDrawsUrl + "vw=mmbr"};
            for (int i = 0; i < urls.length; i++) {
                Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, i);
                assertEquals(urls[i], shadowOf(web(tab)).getLastLoadedUrl());
            }
            if (round == 0) controller.recreate();
            settle();
        }
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewpager);
        LuckyDrawTabFragment popular = (LuckyDrawTabFragment) pager.getAdapter().instantiateItem(pager, 0);
        WebView web = web(popular);
        Matcher confirm = Pattern.compile("luckyDraw.confirmTicket\\((\\d+), (\\d+), (\\d+), '(buy1)', '(.*?)'\\)").matcher(load(web));
        assertTrue(confirm.find());
        assertEquals("6000", confirm.group(1));

        call(shadowOf(web).getJavascriptInterface("luckyDraw"), "confirmTicket", 6000, 200, 100, confirm.group(4), confirm.group(5));
        DialogFragment ticket = dialog(controller.get(), "lucky_draw_dialog");
        EditText field = (EditText) ticket.getView().findViewById(R.id.ticketAdded);
        field.setText("");
        ticket.getView().findViewById(R.id.add).performClick();
        assertEquals("1", field.getText().toString());
        ticket.getView().findViewById(R.id.ticket_5).performClick();
        ticket.getView().findViewById(R.id.positive_button).performClick();
        assertEquals("javascript:buy1(5)", shadowOf(web).getLastLoadedUrl());

        assertTrue(fetch(Link.redeemDrawsUrl + "op=buy&id=1&tickets=5", null, true).contains("luckyDraw.attachTag"));
        assertEquals(5500, member.coins);
        // With fewer coins than one ticket the count shows 0.
        call(shadowOf(web).getJavascriptInterface("luckyDraw"), "confirmTicket", 50, 195, 100, confirm.group(4), confirm.group(5));
        ticket = dialog(controller.get(), "lucky_draw_dialog");
        field = (EditText) ticket.getView().findViewById(R.id.ticketAdded);
        assertEquals("0", field.getText().toString());
        field.setText("2");
        assertEquals("0", field.getText().toString());
        ticket.dismiss();

        // The last tickets draw it; the draw's page tells the winner.
        server.state.credit(member, 19500, 0);
        fetch(Link.redeemDrawsUrl + "op=buy&id=1&tickets=195", null, true);
        String draw = Link.redeemDrawsUrl.replace("redeem_draws", "redeem_draw") + "id=1";
        WebviewActivity page = open(page("lucky_draw_page", "lucky_draw_link", draw));
        WebView drawn = web(shown(page));
        finish(drawn, draw, load(drawn), "lucky_draw_result");
        DialogFragment won = dialog(page, "lucky_draw_win_dialog");
        assertEquals("You won the $10 gift card!", ((TextView) won.getView().findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void gigsTabsKeepTheirOwnListsAndADoneGigPays() throws Exception {
        Intent intent = new Intent(context, GigsActivity.class).putExtra("filter_link", Link.tasksUrl + "cat=social");
        GigsActivity gigs = Robolectric.buildActivity(GigsActivity.class, intent).setup().get();
        settle();
        ViewPager pager = (ViewPager) gigs.findViewById(R.id.viewpager);
        String[] urls = {Link.tasksUrl + "cat=social", Link.tasksUrl + "ty=3", Link.tasksUrl + "ty=1", Link.tasksUrl + "ty=2"};
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], shadowOf(web((GigsTabFragment) pager.getAdapter().instantiateItem(pager, i))).getLastLoadedUrl());
        }
        WebView list = web((Fragment) pager.getAdapter().instantiateItem(pager, 0));
        Matcher gig = Pattern.compile("gigs.performClick\\('(.*?)', (\\d+)\\)").matcher(load(list));
        assertTrue(gig.find());

        call(shadowOf(list).getJavascriptInterface("gigs"), "performClick", gig.group(1), Integer.parseInt(gig.group(2)));
        Intent next = shadowOf(gigs).getNextStartedActivity();
        assertEquals("gigs_page", next.getStringExtra("webview.type.page"));
        assertEquals(1, next.getIntExtra("gigs_id", 0));
        WebviewActivity page = open(next);
        WebView web = web(shown(page));
        assertTrue(load(web).contains("Share our page"));

        String done = fetch(Link.taskUrl + "op=submit&tid=1", null, true);
        finish(web, Link.taskUrl + "op=submit&tid=1", done, "gigs_result");
        assertEquals("6,050", ((TextView) shown(page).getView().findViewById(R.id.coin)).getText().toString());
        assertEquals("6,050", ProfileBackend.loadProfile().profile.coin);
        call(shadowOf(web).getJavascriptInterface("gigs"), "onActionComplete", "open,submitted");
        settle();
        assertFalse(load(list).contains("Share our page"));
    }
}
