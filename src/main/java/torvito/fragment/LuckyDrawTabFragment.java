/*
 * Shows one lucky draw tab in a web view and handles the ticket purchases the page asks for.
 * onCreateView reads the tab type and builds the URL. onViewCreated turns off caching and installs
 * the shared client and a JavaScript bridge named "luckyDraw". When the page calls confirmTicket,
 * a MooDialog shows the coin and ticket figures, and the callback name and link are kept until the
 * dialog answers through onConfirmed. A local broadcast receiver, registered in onAttach and
 * removed in onDetach, refreshes the tab whenever a "webview.receiver" broadcast arrives.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.activity.LuckyDrawActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.dialog.MooDialog;

import com.moolocker.R;

/**
 *  Lucky draw tab page fragment
 */
public class LuckyDrawTabFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks, MooDialog.Listener {

    private View rootView;
    private String url;
    /**
     * Tab type from the "lucky_draw_tab_type" argument; it selects the URL's view parameter and
     * the load tag.
     */
    private int tabType;

    public static LuckyDrawTabFragment newInstance(Bundle args) {
        LuckyDrawTabFragment fragment = new LuckyDrawTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        // Read from the arguments, which a restored fragment keeps.
        tabType = getArguments().getInt("lucky_draw_tab_type");
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        String tag = "lucky_draw_webview_tab.init";
        // Types 1 and 2 add their number to the tag; type 0 or any other value keeps the base tag.
        switch (tabType) {
            case 1:
                tag += ".1";
                break;
            case 2:
                tag += ".2";
                break;
        }
        webView.setWebViewClient(new LuckyDrawCustomWebViewClient(rootView, url, tag));
        webView.addJavascriptInterface(new LuckyDrawJavascriptInterface(), "luckyDraw");
    }

    public class LuckyDrawCustomWebViewClient extends CustomWebViewClient {
        public LuckyDrawCustomWebViewClient(View rootView, String initialUrl, String onPageLoadedTag) {
            super(rootView, initialUrl, onPageLoadedTag);
        }
    }

    public class LuckyDrawJavascriptInterface extends CustomJavascriptInterface {

        @JavascriptInterface
        public void confirmTicket(int userCoin, int ticketLeft, int costPerTicket, String ticketCallback, String provablyFairLink) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_ticket");
            bundle.putInt("lucky_draw_user_coin", userCoin);
            bundle.putInt("lucky_draw_ticket_left", ticketLeft);
            bundle.putInt("lucky_draw_cost_per_ticket", costPerTicket);
            MooDialog.newInstance(LuckyDrawTabFragment.this, bundle).show(getActivity().getSupportFragmentManager(), "lucky_draw_dialog");
            bundle.putString("provably_fair_link", provablyFairLink);
            // Kept in fields because the answer arrives later in onConfirmed; a second call before
            // then replaces both.
            mTicketCallback = ticketCallback;
            mProvableFairLink = provablyFairLink;
        }

        @Override
        @JavascriptInterface
        public void attachTag(String tag, String data) {
            // After the inherited tag handling, asks LuckyDrawActivity to refresh its tabs.
            super.attachTag(tag, data);
            LuckyDrawActivity.refreshTabs();
        }

    }

    private String mTicketCallback;

    private String mProvableFairLink;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered against the attaching context and removed in onDetach, so broadcasts arrive
        // only while the fragment is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("webview.receiver"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the refresh if the fragment has lost its context by the time the broadcast is
            // delivered.
            if (getContext() != null) {
                onRefresh();
            }
        }
    };

    /**
     * Example: type 1 gives redeemDrawsUrl followed by "vw=mmbr", type 2 gives it followed by
     * "vw=win", and any other type gives the base URL alone.
     */
    public String buildUrl() {
        String url = Link.redeemDrawsUrl;
        if (tabType == 1) {
            url += "vw=mmbr";
        } else if (tabType == 2) {
            url += "vw=win";
        }
        return url;
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onConfirmed(String purpose) {
        // "dialog_ticket" with a known link opens that link in WebviewActivity; any other purpose
        // goes to the page callback, if one was stored.
        if (purpose.equals("dialog_ticket") && mProvableFairLink != null) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "lucky_draw_page");
            intent.putExtra("lucky_draw_link", mProvableFairLink);
            startActivity(intent);
        } else if (mTicketCallback != null) {
            Logger.debug("ticketBought:" + purpose);
            // The purpose is inserted unquoted as the callback's argument: for example, callback
            // "onBuy" with purpose "3" runs "javascript:onBuy(3)".
            webView.loadUrl("javascript:" + mTicketCallback + "(" + purpose + ")");
        }
    }
}
