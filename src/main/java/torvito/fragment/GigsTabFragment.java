/*
 * Shows one tab of gig listings in a web view. onCreateView reads the gig type and an optional
 * filter link from the arguments and builds the URL. onViewCreated turns off caching, derives a
 * load tag from the type, and installs the shared web view client. It also adds a JavaScript
 * bridge named "gigs" whose performClick opens a gig in WebviewActivity.
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;

import com.moolocker.R;

/**
 * current gigs page fragment
 */
public class GigsTabFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private View rootView;
    /**
     * Gig type from the "gigs_type" argument; it selects both the query and the load tag.
     */
    private int gigsType;
    /**
     * Used only when the type is 0, where it replaces the whole URL.
     */
    private String filterLink;
    private String url;

    public static GigsTabFragment newInstance(Bundle args) {
        GigsTabFragment fragment = new GigsTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        // Read from the arguments, which a restored fragment keeps.
        gigsType = getArguments().getInt("gigs_type");
        // May be null; buildUrl then falls back to the tasks URL.
        filterLink = getArguments().getString("filter_link");
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        // With caching off, each load fetches the listing from the network instead of a stored
        // copy.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String tag = "gigs_webview_tab.init";
        // Types 1 to 3 add their number to the tag, for example type 2 gives
        // "gigs_webview_tab.init.2"; type 0 and any other value keep the base tag.
        switch (gigsType) {
            case 1:
                tag += ".1";
                break;
            case 2:
                tag += ".2";
                break;
            case 3:
                tag += ".3";
                break;
        }
        webView.setWebViewClient(new GigsCustomWebViewClient(rootView, url, tag));
        webView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
    }

    public class GigsCustomWebViewClient extends CustomWebViewClient {
        public GigsCustomWebViewClient(View rootView, String initialUrl, String onPageLoadedTag) {
            super(rootView, initialUrl, onPageLoadedTag);
        }
    }

    public class GigsJavascriptInterface extends CustomJavascriptInterface {
        @JavascriptInterface
        public void performClick(String link, int tid) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "gigs_page");
            intent.putExtra("gigs_link", link);
            intent.putExtra("gigs_id", tid);
            startActivity(intent);
        }
    }

    /**
     * Example: type 0 with a filter link returns that link unchanged; type 0 without one returns
     * tasksUrl followed by "ty=0", and type 2 returns tasksUrl followed by "ty=2".
     */
    public String buildUrl() {
        String url = Link.tasksUrl;

        String query = "ty=" + gigsType;

        if (filterLink != null && gigsType == 0) {
            Logger.debug("mFilterLink:" + filterLink);
            return filterLink;
        }

        return url + query;
    }
}
