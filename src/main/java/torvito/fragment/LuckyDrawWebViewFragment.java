/*
 * Hosts a lucky-draw web page in a WebView with its own toolbar, and bridges the page's JavaScript
 * to native dialogs and screens. The draw link is read from the arguments in onCreate.
 * onViewCreated then attaches the web client, the chrome client and the "luckyDraw" JavaScript
 * bridge. After each page load, the client reads a script result that can show a win dialog and
 * store a tracking link and a provably-fair link. Dialog confirmations come back through
 * onConfirmed, which either opens another screen or calls the page's stored callback. The link and
 * callback fields are shared state between the bridge, the web client callbacks and the dialog
 * listener.
 */
package torvito.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import torvito.activity.WebviewActivity;
import torvito.backend.model.LuckDrawWonResponse;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.dialog.MooDialog;
import torvito.util.SharedPreferencesUtil;

import com.moolocker.R;

public class LuckyDrawWebViewFragment extends ExtendWebViewFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks,
        MooDialog.Listener {

    private View rootView;
    private WebView webView;
    private AppCompatActivity activity;
    private ActionBar actionBar;

    private String drawLink;
    /**
     * Name of a page JavaScript function, saved by confirmTicket and called later from
     * onConfirmed; it is null until the page first calls confirmTicket.
     */
    private String jsCallback;
    /**
     * Link from the win result; it is used only when the win dialog is confirmed.
     */
    private String trackingUrl;

    /**
     * Refreshed after every page finish; a non-null value also turns on the options menu.
     */
    private String provablyFairLink;

    public static LuckyDrawWebViewFragment newInstance(Bundle bundle) {
        //check bundle
        if (bundle == null) {
            // A null bundle is swapped for an empty one, so the fragment always has an arguments
            // object.
            bundle = new Bundle();
        }
        LuckyDrawWebViewFragment luckyDrawWebViewFragment = new LuckyDrawWebViewFragment();
        luckyDrawWebViewFragment.setArguments(bundle);
        return luckyDrawWebViewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            drawLink = bundle.getString("lucky_draw_link");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lucky_draw_webview, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        activity = (AppCompatActivity) getActivity();
        // The layout's toolbar becomes the action bar so the blank title and up arrow apply to it;
        // the cast requires the host to be an AppCompatActivity.
        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        webView = (WebView) rootView.findViewById(R.id.web);
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // An empty link is turned into null here, before onViewCreated passes drawLink to the web
        // client.
        drawLink = nonEmptyDrawLink();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lucky_draw, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new LuckDrawCustomWebViewClient(rootView, drawLink, "lucky_draw_webview_fragment.init"));
        webView.setWebChromeClient(new CustomWebChromeClient());
        // Page script reaches the bridge methods below through the global name "luckyDraw".
        webView.addJavascriptInterface(new LuckyDrawJavascriptInterface(), "luckyDraw");
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(getContext());
        boolean showed = sharedPreferencesUtil.getBoolean("dialog_ticket_on_boarding", false);
        // The onboarding dialog appears on every resume while the stored flag reads false; this
        // fragment only reads that flag.
        if (!showed) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_ticket_on_boarding");
            MooDialog.newInstance(this, bundle).show(getActivity().getSupportFragmentManager(), "dialog_ticket_on_boarding");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.menu_lucky_draw_link:
                if (provablyFairLink != null) {
                    openProvablyFairPage();
                }
                // The item is reported as handled even when no provably-fair link is known yet, so
                // nothing else processes it.
                returnValue = true;
                break;
        }
        return returnValue;
    }

    @Override
    public void onConfirmed(String data) {
        // Each branch runs only when its link is known; a key whose link is missing falls through
        // to the last branch.
        if (data.equals("dialog_ticket_win") && trackingUrl != null) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "redeem.type.page");
            intent.putExtra("tracking_url", trackingUrl);
            // The host activity is closed so that leaving the redeem page does not return to the
            // draw.
            getActivity().finish();
            startActivity(intent);
        } else if (data.equals("dialog_ticket") && provablyFairLink != null) {
            openProvablyFairPage();
        } else {
            // Data is spliced in unquoted. For example, jsCallback "buy" with data "3" loads
            // "javascript:buy(3)", so data must already be valid JavaScript.
            webView.loadUrl("javascript:" + jsCallback + "(" + data + ")");
        }
    }

    @Override
    public void onDismissed() {

    }

    /**
     * Returns the link unchanged when it has text, otherwise null for both null and "".
     */
    private String nonEmptyDrawLink() {
        if (drawLink != null && !drawLink.isEmpty()) {
            return drawLink;
        }
        return null;
    }

    private void openProvablyFairPage() {
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "lucky_draw_page");
        intent.putExtra("lucky_draw_link", provablyFairLink);
        startActivity(intent);
    }

    /**
     * Returns true when a history entry was consumed, so the caller can fall back to its own back
     * handling when this returns false.
     */
    public boolean goBackInWebView() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public class LuckyDrawJavascriptInterface extends CustomJavascriptInterface {
        @JavascriptInterface
        public void confirmTicket(int coin, int ticketLeft, int coinPerTicket, String callBack) {
            //show dialog
            Bundle bundle = new Bundle();
            // The dialog type tells the listener which confirmation path to take; the counts are
            // passed on for display.
            bundle.putString("dialog_type", "dialog_ticket");
            bundle.putInt("lucky_draw_user_coin", coin);
            bundle.putInt("lucky_draw_ticket_left", ticketLeft);
            bundle.putInt("lucky_draw_cost_per_ticket", coinPerTicket);
            if (provablyFairLink != null) {
                bundle.putString("provably_fair_link", provablyFairLink);
            }
            MooDialog.newInstance(LuckyDrawWebViewFragment.this, bundle).show(getActivity().getSupportFragmentManager(), "lucky_draw_dialog");
            // The callback is stored so that a later dialog confirmation can hand its data back to
            // the page.
            jsCallback = callBack;
        }

        @Override
        @JavascriptInterface
        public void attachTag(String tag, String data) {
            super.attachTag(tag, data);
            // After the tag is attached, an app-local broadcast on "webview.receiver" notifies
            // whatever listens for it.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("webview.receiver"));
        }

        @Override
        @JavascriptInterface
        public void performClick(final String url) {
            // A cashout URL closes the host activity before the parent's click handling runs.
            if (url.contains("/cashout") && getActivity() != null) {
                getActivity().finish();
            }
            super.performClick(url);
        }
    }

    private class LuckDrawCustomWebViewClient extends CustomWebViewClient {
        public LuckDrawCustomWebViewClient(View fragmentView, String url, String jsCallbackInit) {
            super(fragmentView, url, jsCallbackInit);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The result of the "lucky_draw_result" script decides whether a win dialog appears; a
            // null or empty result leaves all fields unchanged.
            evaluateScript("lucky_draw_result", new EvalCallback() {
                @Override
                public void onResult(final String result) {
                    Logger.debug("onComplete:" + result);
                    if (result != null && !result.isEmpty()) {
                        LuckDrawWonResponse response = App.getGson().fromJson(result, LuckDrawWonResponse.class);
                        // An empty content field skips the win dialog, but the provably-fair link
                        // below is still updated.
                        if (response.content != null && !response.content.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_type", "dialog_ticket_win");
                            bundle.putString("dialog_content", response.content);
                            MooDialog.newInstance(LuckyDrawWebViewFragment.this, bundle).show(getActivity().getSupportFragmentManager(), "lucky_draw_win_dialog");

                            trackingUrl = response.link;
                        }
                        provablyFairLink = response.provablyFairLink;
                        // The menu is shown only when a provably-fair link is present, and it is
                        // re-evaluated after each page load.
                        setHasOptionsMenu(provablyFairLink != null);
                    }
                }
            });
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returning null lets the WebView load every request itself rather than using the
            // parent's interception.
            return null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return null;
        }
    }
}
