/*
 * Shows a web page from the "url" argument under a toolbar that becomes the activity's support
 * action bar. The lifecycle steps split the work. onCreate reads the url, title and refresh flag,
 * and onCreateView finds the toolbar and WebView. onViewCreated attaches the page client and the
 * "webview" JavaScript object, and onActivityCreated creates the BackgroundWorker and sets up the
 * action bar. The JavaScript object adds clearReferralCache on top of the inherited interface.
 */
package torvito.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;

public class WebviewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private String title;
    private String url;
    private Toolbar toolbar;
    private boolean refreshProfile;
    private View rootView;
    private WebView webView;
    private BackgroundWorker worker;

    private Map<String, String> params = new HashMap<>();

    public static WebviewFragment newInstance(Bundle bundle) {
        WebviewFragment fragment = new WebviewFragment();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            title = args.getString("webview.title");
            // An absent key reads as false.
            refreshProfile = args.getBoolean("webview.profile.refresh");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_offer_webview, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        webView = (WebView) rootView.findViewById(R.id.web);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client gets the url argument as given, with the task key "webview_fragment.init".
        webView.setWebViewClient(new CustomWebViewClient(rootView, url, "webview_fragment.init"));
        webView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "webview");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
        // The host must be an AppCompatActivity; any other host fails this cast.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // A null or empty title leaves whatever title the action bar already shows.
            if (title != null && !title.isEmpty()) {
                actionBar.setTitle(title);
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Declared here, this class hides the inherited nested class of the same name, so the plain
     * name in onViewCreated creates this subclass. It adds nothing to its parent.
     */
    public class CustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {
        public CustomWebViewClient(View layout, String url, String taskKey) {
            super(layout, url, taskKey);
        }
    }

    private class OtherWebViewJavascriptInterface extends CustomJavascriptInterface {
        /**
         * Page scripts call it as webview.clearReferralCache(). WebView runs such calls on its own
         * background thread, not the main thread. It removes the "enable_referral" preference.
         */
        @JavascriptInterface
        public void clearReferralCache() {
            Logger.debug("clearReferralCache");
            SharedPreferencesUtil preference = new SharedPreferencesUtil(getContext());
            preference.remove("enable_referral");
        }
    }
}
