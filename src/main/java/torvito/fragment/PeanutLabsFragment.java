/*
 * Shows the page named by the "pl_url" argument in a WebView with JavaScript and DOM storage,
 * loading it once for each created view in onStart. While pages load, the client shows progress.
 * On an error it hides the WebView, shows the error view and stores the failing URL, which the
 * retry button loads again. goBackInWebView lets the caller step back through the page history,
 * and it returns false when there is nothing to go back to.
 */
package torvito.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.core.Logger;

import com.moolocker.R;

public class PeanutLabsFragment extends Fragment implements View.OnClickListener {

    private WebView webView;
    private ProgressBar loadingIndicator;
    private LinearLayout errorView;
    private TextView errorLabel;
    private Button retryButton;
    private Toolbar toolbar;
    /**
     * Set on a load error and cleared by retry. While it is set, onPageFinished leaves the error
     * view in place.
     */
    private String failingUrl;
    private boolean loaded;
    private String url;

    public static PeanutLabsFragment newInstance(Bundle extras) {
        PeanutLabsFragment fragment = new PeanutLabsFragment();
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
            // Stays null when the bundle lacks "pl_url".
            this.url = extras.getString("pl_url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_peanutlabs, container, false);

        webView = ((WebView) root.findViewById(R.id.web));
        // A view made anew (as after the back stack) has a new, empty WebView to load.
        loaded = false;
        webView.setWebViewClient(new PeanutLabsWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        loadingIndicator = ((ProgressBar) root.findViewById(R.id.loading_indicator));
        errorView = ((LinearLayout) root.findViewById(R.id.error));
        errorLabel = ((TextView) root.findViewById(R.id.error_label));
        retryButton = ((Button) root.findViewById(R.id.retry));
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        // The toolbar found in onCreateView is attached here because this needs the hosting
        // AppCompatActivity.
        activity.setSupportActionBar(toolbar);
        final ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("PeanutLabs");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);

        // Loads only on the first start of each view, so returning to the screen keeps the current
        // page and its history.
        if (!loaded) {
            loaded = true;
            webView.loadUrl(url);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        final CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onStart, which sets the listener again when the screen comes back.
        retryButton.setOnClickListener(null);

        CookieSyncManager.getInstance().stopSync();


    }

    /**
     * Returns true only when a back step was taken, so the caller handles back itself otherwise.
     * It also returns false before a view exists.
     */
    public boolean goBackInWebView() {
        boolean r = false;
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                r = true;
            }
        }
        return r;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorView.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            webView.loadUrl(failingUrl);
            // Cleared after the call, so the next onPageFinished shows the WebView again.
            failingUrl = null;
        }
    }

    public class PeanutLabsWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("peanutlab:onPageStarted:" + url);
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CookieSyncManager.getInstance().sync();
            // Error pages also finish loading, and this check keeps them from putting the WebView
            // back over the error view.
            if (failingUrl == null) {
                webView.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            PeanutLabsFragment.this.failingUrl = failingUrl;
            loadingIndicator.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);

            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);

        }

    }
}
