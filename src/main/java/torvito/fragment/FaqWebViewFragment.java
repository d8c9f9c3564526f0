/*
 * Shows the help page in a web view under a toolbar that becomes the activity's action bar.
 * onCreate reads optional focus flags and a tracking URL from the arguments. onCreateView builds a
 * URL from the flags only when no tracking URL was given. onViewCreated then hands that URL, the
 * root view and a load tag to the shared web view client and exposes a JavaScript bridge named
 * "faq". Each step relies on fields the one before it set, so they must run in this order.
 */
package torvito.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

/**
 * Support page fragment
 */
public class FaqWebViewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private View rootView;
    /**
     * Focus flags pick the anchor that buildUrl appends; when several are set, only the first in
     * the order pending coin, referral, install, retention is used.
     */
    private boolean focusPendingCoin;
    private boolean focusReferral;
    private boolean focusInstall;
    private boolean focusRetention;
    /**
     * When non-null this URL replaces the built one; buildUrl fills it in onCreateView only if it
     * is still null.
     */
    private String trackingUrl;

    /**
     * A null argument becomes an empty bundle, so onCreate always finds arguments and every flag
     * falls back to false.
     */
    public static FaqWebViewFragment newInstance(Bundle args) {
        FaqWebViewFragment fragment = new FaqWebViewFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            focusPendingCoin = bundle.getBoolean("focus_pending_coin", false);
            focusReferral = bundle.getBoolean("focus_referral", false);
            focusInstall = bundle.getBoolean("focus_install", false);
            focusRetention = bundle.getBoolean("focus_retention", false);

            // A missing key leaves trackingUrl null, and onCreateView then builds the URL from the
            // flags.
            if (bundle.getString("tracking_url", null) != null) {
                trackingUrl = bundle.getString("tracking_url", null);
            }
        }
    }

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_faq_webview, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // The cast means the host must be an AppCompatActivity; the toolbar from this layout then
        // becomes its action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        webView = (WebView) rootView.findViewById(R.id.web);
        if (trackingUrl == null) {
            trackingUrl = buildUrl();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client receives the final URL here, after onCreateView has resolved it.
        webView.setWebViewClient(new FaqCustomWebViewClient(rootView, trackingUrl, "faq_webview.init"));
        webView.addJavascriptInterface(new FaqCustomJavascriptInterface(), "faq");
    }

    private class FaqCustomWebViewClient extends CustomWebViewClient {
        public FaqCustomWebViewClient(View rootView, String initialUrl, String onPageLoadedTag) {
            super(rootView, initialUrl, onPageLoadedTag);
        }
    }

    /**
     * Adds no methods of its own; the page reaches the inherited bridge methods under the name
     * "faq".
     */
    private class FaqCustomJavascriptInterface extends CustomJavascriptInterface {

    }

    /**
     * Example: with focusReferral and focusInstall both true, the result is rewardsProfileUrl
     * followed by "ty=faq#referral"; with no flag set, it ends at "ty=faq".
     */
    private String buildUrl() {
        String url = Link.rewardsProfileUrl + "ty=faq";

        if (focusPendingCoin) {
            url = url + "#nocoin";
        } else if (focusReferral) {
            url = url + "#referral";
        } else if (focusInstall) {
            url = url + "#install";
        } else if (focusRetention) {
            url = url + "#retention";
        }

        return url;
    }

}
