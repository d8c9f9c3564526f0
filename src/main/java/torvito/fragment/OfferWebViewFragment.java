/*
 * Shows the page named by the "url" argument in a WebView, but only after a background init task
 * has filled request headers for it. onResume starts that task while nothing is loaded yet. onTask
 * takes a cached notice response, or fetches one, and stores its keys plus a time hash in the
 * shared headers map. onTaskResult then loads the page with those headers, or shows the error
 * view. The inner client switches the loading, error and refresh views, keeps a failed URL for
 * retry, and sends market and Play Store links to a store app, finishing the activity once one
 * opens. headersFor passes the headers only to pages on the starting URL's host and scheme.
 */
package torvito.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.BackgroundWorker;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;

public class OfferWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private WebView webView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private SwipeRefreshLayout swipeRefresh;
    private BackgroundWorker worker;
    /**
     * URL of the last load that failed, set in onReceivedError. retryLoad loads it again and
     * clears it, and null means no failed load is waiting.
     */
    private String pendingUrl;
    /**
     * Set once the first page load is issued in onTaskResult. It stops onResume from restarting
     * the init task, and it decides whether a retry reloads the page or restarts the task.
     */
    private boolean loaded;
    private String url;
    /**
     * Filled by onTask and sent with the first load and with every same-origin load through
     * headersFor. Each init run overwrites the keys already in it.
     */
    private Map<String, String> headers = new HashMap<>();


    public static OfferWebViewFragment newInstance(Bundle extras) {
        OfferWebViewFragment fragment = new OfferWebViewFragment();
        // Fragments built here always get a Bundle, so getArguments in onCreate is not null for
        // them.
        fragment.setArguments(extras != null ? extras : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getArguments();
        if (extras != null) {
            // Stays null when the key is missing; getUrl then gives "" and the toolbar uses the
            // redeem-tab look.
            url = extras.getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_offer_webview, container, false);


        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        activity.setSupportActionBar(toolbar);
        final ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            // With a url the bar shows the app name on dark grey with up navigation. Without one
            // it shows the redeem tab title on the primary colour and no up arrow.
            supportActionBar.setTitle(url != null ? R.string.app_name : R.string.redeem_tab_title);
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(url == null ? R.color.primary : R.color.dark_grey_background)));


            if (url != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowHomeEnabled(true);
            }
        }

        webView = ((WebView) root.findViewById(R.id.web));
        loadingIndicator = ((ProgressBar) root.findViewById(R.id.loading_indicator));
        errorView = root.findViewById(R.id.error);
        errorLabel = ((TextView) root.findViewById(R.id.error_label));
        retryButton = ((Button) root.findViewById(R.id.retry));

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeResources(R.color.primary);



        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        webView.setWebViewClient(new CustomWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The indicator stays shown until onPageFinished or an error hides it.
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker must exist before onResume, which uses it through startInitTask.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        retryButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            startInitTask();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the retry listener is removed here, and onStart sets it again. The refresh listener
        // stays attached.
        retryButton.setOnClickListener(null);

        // Pauses the cookie syncing that onPageFinished triggers after each page.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.destroyWebView(webView);
    }

    private void startInitTask() {
        final CookieManager cookieManager = CookieManager.getInstance();

        // Before Lollipop the sync manager is created here, ahead of the sync and stopSync calls
        // that use its instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);

        // The tag sends the work to onTask and its outcome to onTaskResult; no parameters are
        // passed.
        worker.execute("offer_webview.task_init", null, this);
    }

    /**
     * Chooses one of three paths: a pending failed URL is loaded again with its headers; otherwise
     * a page already loaded is reloaded; otherwise, as after a failed init task, the task is
     * started again.
     */
    private void retryLoad() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        if (pendingUrl == null) {

            if (loaded) {
                webView.reload();
            } else {
                startInitTask();
            }
        } else {
            webView.loadUrl(pendingUrl, headersFor(pendingUrl));
            pendingUrl = null;
        }
    }

    private Map<String, String> headersFor(String target) {
        Uri base = Uri.parse(getUrl());
        Uri uri = Uri.parse(target);
        String baseHost = base.getHost();
        String baseScheme = base.getScheme();
        // A target without a host yields null, which equalsIgnoreCase treats as no match.
        if (baseHost != null && baseHost.equalsIgnoreCase(uri.getHost())
                && baseScheme != null && baseScheme.equalsIgnoreCase(uri.getScheme())) {
            return headers;
        }
        return new HashMap<>();
    }

    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


            CookieSyncManager.getInstance().sync();

            webView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            // Ends the spinner that a pull-to-refresh started.
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Keeping the failing URL makes a retry load that page instead of reloading the last
            // good one.
            pendingUrl = failingUrl;
            loadingIndicator.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);

            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                // Passes the WebView's user agent to Http, to be used for its own requests.
                Http.setUserAgent(webView.getSettings().getUserAgentString());
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Logger.debug("webview :url" + url);
                    String uriScheme = uri.getScheme();

                    // Schemes other than http and https: market links open a store, and the rest
                    // return false.
                    if (!uriScheme.equals("http") && !uriScheme.equals("https")) {
                        // Schemes other than web and market are left to the WebView
                        if (!uriScheme.equals("market")) {
                            return false;
                        }
                        try {
                            // NEW_TASK is set on the intent and the activity is cast from the
                            // WebView context. The screen is then finished once the store opens;
                            // without a store it stays on the web fallback.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(url));

                            ((Activity) view.getContext()).startActivity(intent);
                            closeActivity();
                            return true;
                        } catch (ActivityNotFoundException e) {
                            Logger.debug("ActivityNotFoundException");
                            Uri marketUri = Uri.parse(url);

                            String fallbackUrl = "http://play.google.com/store/apps/" + marketUri.getHost() + "?" + marketUri.getQuery();
                            view.loadUrl(fallbackUrl, headersFor(fallbackUrl));
                            return true;
                        }
                    }

                    if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
                        try {
                            Intent market = new Intent(Intent.ACTION_VIEW);
                            market.setData(Uri.parse("market://details?" + uri.getQuery()));
                            startActivity(market);
                            closeActivity();
                            return true;

                        } catch (ActivityNotFoundException anfe) {

                            // With no store app the link opens in the WebView, and the screen stays
                            // to show it.
                            view.loadUrl(url, headersFor(url));
                            return true;
                        }
                    }
                }
                // Any other web link loads in this WebView, with headers only if headersFor finds
                // it same-origin. Returning true marks the load as handled here.
                view.loadUrl(url, headersFor(url));
            }
            return true;

        }

    }

    private String getUrl() {
        // Gives "" in place of a missing url, so Uri.parse and loadUrl get a string.
        return url == null ? "" : url;
    }

    private void closeActivity() {
        // The fragment may already be detached, leaving no activity to finish.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            retryLoad();
        }
    }

    @Override
    public Result onTask(String tag, Bundle params) {
        // A cached notice response is used when present, and the network is asked only when none
        // is cached. A failed fetch result is returned unchanged, so onTaskResult shows the error
        // view.
        if (tag.equals("offer_webview.task_init")) {
            NoticeResponse response = NoticeBackend.getCachedUpdate();
            if (response == null) {
                Result result = new NoticeBackend().fetchUpdate();
                if (!result.isSuccess()) {
                    return result;
                }
                response = (NoticeResponse) result.getData();
            }

            // A missing field leaves any value from an earlier run in the map.
            if (response != null && response.app_key != null) {
                headers.put("App-Key", response.app_key);
            }

            if (response != null && response.requested_with != null) {
                headers.put("X-Requested-With", response.requested_with);
            }

            // App-Hash is computed again on every run of the task.
            headers.put("App-Hash", Utils.encryptCurrentTime());
            return new Result(null);
        }
        // Tags other than the init task produce no result.
        return null;
    }

    @Override
    public void onTaskResult(String tag, Result result) {
        if (tag.equals("offer_webview.task_init")) {
            if (result.isSuccess()) {
                // A second successful init result does not load the page again.
                if (!loaded) {
                    loaded = true;
                    webView.loadUrl(getUrl(), headers);
                }
            } else {
                loadingIndicator.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull before the first load has been issued does nothing.
        if (loaded) {
            retryLoad();
        }
    }
}
