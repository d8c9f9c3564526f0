/*
 * Creates or edits a gig in a web view and reacts to what the page reports back. onCreate reads
 * the gig id, link and title from the arguments. onCreateView makes the layout's toolbar the
 * action bar and sets the title, and onViewCreated loads the default URL. After each load the
 * client reads a "gigs_result" value from the page; when it is a JSON object, it updates the
 * title, gig id, coin display and stored coin balance, and shows the edit menu only when a gig id
 * is known. The edit item reloads the page in edit mode, and goBackInWebView hands Back to the
 * host once the page reports a finished action.
 */
package torvito.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import torvito.activity.GigsActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.GigsCreatedResponse;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.dialog.MooDialog;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Create new gigs page fragment
 */
public class GigsWebViewFragment extends ExtendWebViewFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        BackgroundWorker.Callbacks, MooDialog.Listener {

    /**
     * Mode buildUrl uses for the first load, where a supplied web link may replace the base URL.
     */
    private final int modeDefault = 0;
    /**
     * Mode used by the edit menu item; only a positive gig id adds the tid query.
     */
    private final int modeEdit = 1;
    private View rootView;
    private AppCompatActivity activity;
    /**
     * Zero or less means no gig exists yet; it starts from the "gigs_id" argument and is
     * overwritten by task_id after each parsed page result.
     */
    private int gigsId;
    private String gigsLink;
    private String gigsTitle;
    private ActionBar actionBar;

    public GigsWebViewFragment() {
    }

    public static GigsWebViewFragment newInstance(Bundle args) {
        GigsWebViewFragment fragment = new GigsWebViewFragment();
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
            gigsId = bundle.getInt("gigs_id");
            gigsLink = bundle.getString("gigs_link");
            gigsTitle = bundle.getString("gigs_title");
        }
    }

    private WebView webView;
    private View coinContainer;
    private TextView coinText;
    private TextView titleView;
    /**
     * Set by the page through onActionComplete and never cleared here, so once it is true
     * goBackInWebView always returns false.
     */
    private boolean actionCompleted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_webview, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();

        webView = (WebView) rootView.findViewById(R.id.web);
        coinContainer = rootView.findViewById(R.id.coin_container);
        coinText = (TextView) rootView.findViewById(R.id.coin);
        titleView = (TextView) rootView.findViewById(R.id.title);

        if (actionBar != null) {
            // Without a title, both titles are cleared. With one, the custom title view shows it
            // and the action bar's own title is hidden, so it does not appear twice.
            if (gigsTitle == null || gigsTitle.isEmpty()) {
                actionBar.setTitle("");
                titleView.setText("");
            } else {
                titleView.setText(gigsTitle);
                actionBar.setDisplayShowTitleEnabled(false);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The edit menu is inflated only while setHasOptionsMenu is true, which this class sets
        // from gigsId after each result.
        inflater.inflate(R.menu.menu_gigs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(
                new GigsCustomWebViewClient(rootView, buildUrl(modeDefault), "gigs_webview_fragment.init"));
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.menu_gigs_edit:
                setHasOptionsMenu(false);
                // Hides the edit item while in edit mode, then loads the edit URL with the header
                // map, which nothing in this class fills.
                webView.loadUrl(buildUrl(modeEdit), additionalHeaders);
                break;
            default:
                // Returning false lets the activity or other fragments handle items this fragment
                // does not own.
                ret = false;
                break;
        }

        return ret;
    }

    private Map<String, String> additionalHeaders = new HashMap<>();

    /**
     * Returns true when it stepped back inside the web view. It returns false, so the caller does
     * its normal Back handling, when there is no web view, no history, or an action has already
     * completed.
     */
    public boolean goBackInWebView() {

        boolean ret = true;
        Logger.debug("mWebView.canGoBack():" + webView.canGoBack());
        if (webView == null || !webView.canGoBack() || actionCompleted) {
            ret = false;
        } else {
            // Stepping back clears the title and brings the edit menu back only if a gig id is
            // known.
            titleView.setText("");
            setHasOptionsMenu(gigsId > 0);
            webView.goBack();
        }

        return ret;
    }

    private String buildUrl(int mode) {
        String url = Link.manageTaskUrl;

        if (gigsLink != null && !gigsLink.isEmpty() && mode == modeDefault && isWebUrl(gigsLink)) {
            url = gigsLink;
        } else if (gigsId > 0 && mode == modeEdit) {
            url += "tid=" + gigsId;
        }

        return url;
    }

    /**
     * Only http and https count, compared without case; a link with no scheme yields a null scheme
     * and returns false.
     */
    private static boolean isWebUrl(String link) {
        String scheme = Uri.parse(link).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private class GigsCustomWebViewClient extends CustomWebViewClient {

        public GigsCustomWebViewClient(View rootView, String initialUrl, String onPageLoadedTag) {
            super(rootView, initialUrl, onPageLoadedTag);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Runs after every finished load, including back navigation, so the result is read
            // again for each page.
            evaluateScript("gigs_result", new EvalCallback() {
                @Override
                public void onResult(String result) {
                    Logger.debug("onComplete:" + result);
                    // Only text starting with "{" is parsed as a GigsCreatedResponse. Other
                    // non-empty text is reported below together with the URL, and null or empty
                    // results are ignored.
                    if (result != null && !result.isEmpty() && result.startsWith("{")) {
                        try {
                            GigsCreatedResponse gigsCreatedResponse =
                                    App.getGson().fromJson(result, GigsCreatedResponse.class);

                            titleView.setText(gigsCreatedResponse.title);
                            gigsId = gigsCreatedResponse.task_id;
                            // A positive task id means the gig exists, so the coin row is hidden.
                            // Otherwise a positive coin value marks a new gig: for example, coin
                            // 12500 is shown and stored as "12,500" with US grouping.
                            if (gigsId > 0) {
                                coinContainer.setVisibility(View.GONE);
                            } else if (gigsCreatedResponse.coin > 0) {
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setText(ResourcesUtil.getString(R.string.gigs_new));
                                coinContainer.setVisibility(View.VISIBLE);
                                coinText.setText(NumberFormat.getNumberInstance(Locale.US)
                                        .format(gigsCreatedResponse.coin));
                                // Stores the same formatted string that is shown on screen as the
                                // profile's coin value.
                                ProfileBackend.setCoin(NumberFormat.getNumberInstance(Locale.US)
                                        .format(gigsCreatedResponse.coin));
                            }
                            setHasOptionsMenu(gigsId > 0);
                        } catch (IllegalStateException e) {
                            Analytics.trackExceptionEvent("GigsWebViewFragment", "onPageFinished", result);
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }
                    if (result != null && !result.isEmpty() && !result.startsWith("{")) {
                        Analytics.trackExceptionEvent("GigsWebViewFragment", "onPageFinished",
                                result + ", " + url);
                    }
                }
            });
        }
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onConfirmed(String purpose) {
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

        @Override
        @JavascriptInterface
        public void popUp(String html) {
            // The themed wrapper gives the dialog the AlertDialog style; the page's text is set as
            // the message, with a single OK button that only dismisses.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
            builder.setMessage(html);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        @JavascriptInterface
        public void onActionComplete(String result) {
            Logger.debug("onActionComplete:" + result);
            actionCompleted = true;
            GigsActivity.refreshTabsByFilter(result);
        }
    }
}
