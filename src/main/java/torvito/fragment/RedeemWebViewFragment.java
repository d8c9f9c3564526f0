/*
 * Shows a redeem web page in a WebView and reacts to the result the page exposes. buildUrl appends
 * device, operator, country and client query parameters to the "url" argument, and the result goes
 * to the page client built in onViewCreated. After each finished load, the client calls
 * evaluateScript with "moolocker" and parses the returned JSON into RedeemResponse. It passes any
 * credits to ProfileFragment. On a redeem, it sends local broadcasts and then either finishes a
 * WebviewActivity host or reloads the page with a freshly built URL.
 */
package torvito.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.activity.WebviewActivity;
import torvito.backend.model.RedeemResponse;
import torvito.common.Countries;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;

public class RedeemWebViewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private String url;
    private boolean hideToolbar;
    public boolean redeemed = false;
    int counter = 0;

    private WebView webView;
    private String requestUrl;
    private View rootView;
    private boolean started = false;

    public static RedeemWebViewFragment newInstance(Bundle bundle) {
        RedeemWebViewFragment fragment = new RedeemWebViewFragment();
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
            // Defaults to false, so the toolbar shows unless the caller asks to hide it.
            hideToolbar = args.getBoolean("is_hide_toolbar", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (hideToolbar) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("");
                    // Up navigation is enabled only when a url argument was given.
                    if (url != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setDisplayShowHomeEnabled(true);
                    }
                }
            }
        }
        webView = (WebView) rootView.findViewById(R.id.web);
        // Built here, after onCreate has read the "url" argument; buildUrl dereferences url, so
        // the argument must be present.
        requestUrl = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new CashoutCustomWebViewClient(rootView, requestUrl, "redeem_fragment.init"));
        webView.setWebChromeClient(new CustomWebChromeClient());
        // Exposes the interface object to page JavaScript as the global "cashout".
        webView.addJavascriptInterface(new CashoutCustomJavascriptInterface(), "cashout");
    }

    /**
     * dc, sp, dbg, imei and shw are each skipped when the URL already has them. The test is a
     * plain text search of the whole URL, so the key's letters appearing anywhere, even inside
     * another word, skip it. pms, coapp, tz and from are always added.
     */
    private String buildUrl() {
        Map<String, String> params = new HashMap<>();
        int countryIndex = Countries.indexOf(Utils.getCountryCode());
        //add country code
        if (countryIndex >= 0) {
            // dc is set only when Countries.indexOf found the device's country. The value is "+"
            // plus the dial code at that index; for example, "44" gives "+44".
            if (!url.contains("dc")) {
                params.put("dc", "+" + Countries.dialCodes[countryIndex]);
            }
        }

        if (!url.contains("sp")) {
            params.put("sp", Utils.getOperatorName());
        }

        //debug mode
        if (Config.debugMode) {
            if (!url.contains("dbg")) {
                params.put("dbg", "1");
            }
        }

        if (!url.contains("imei")) {
            // imei is left out when no device id is available.
            String imei = Utils.getDeviceId();
            if (imei != null) {
                params.put("imei", imei);
            }
        }

        if (!url.contains("shw")) {
            params.put("shw", Utils.getAppName().toLowerCase());
        }

        //client info
        params.put("pms", Utils.getClientInfo());
        // Package name with the version in brackets, for example "pkg(3.1)".
        params.put("coapp", Utils.getPackageName() + "(" + Utils.getAppVersion() + ")");
        params.put("tz", Utils.getTimeZoneName());
        params.put("from", "app");
        // Joined with "&", so the argument URL must already carry a "?" query part for these to be
        // read as parameters.
        return url + "&" + Utils.buildQueryString(params);
    }

    private class CashoutCustomWebViewClient extends CustomWebViewClient {

        public CashoutCustomWebViewClient(View layout, String url, String taskKey) {
            super(layout, url, taskKey);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            evaluateScript("moolocker", new EvalCallback() {
                // A field of this callback, so it starts false for each finished page and, once
                // true, stays true for any later result given to the same callback.
                boolean loaded;

                @Override
                public void onResult(String value) {
                    // An empty value, or one containing "undefined", is ignored unless an earlier
                    // result already set loaded.
                    if (!value.isEmpty() && !value.contains("undefined")) {
                        loaded = true;
                    }
                    if (loaded) {
                        Logger.debug("redeem:\n" + value);
                        RedeemResponse redeemResponse = App.getGson().fromJson(value, RedeemResponse.class);
                        // Credits above zero are stored with the "cty" query parameter of the
                        // finished page as the type. Uri.getQueryParameter gives null when that
                        // parameter is missing.
                        if (redeemResponse.credits > 0) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("amount", redeemResponse.credits);
                            map.put("type", Uri.parse(url).getQueryParameter("cty"));
                            ProfileFragment.setRedeemData(map);
                        }
                        if (redeemResponse.redeem) {
                            Intent intent = new Intent("webview.receiver");
                            intent.putExtra("redeem_tab_scroll_top", true);
                            // Without an attached activity, the broadcasts, the finish and the
                            // reload are all skipped.
                            if (getActivity() != null) {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("luck_draw_finish"));
                                // Inside WebviewActivity the screen closes. Elsewhere the page
                                // reloads through buildUrl, which starts again from the "url"
                                // argument rather than the finished page's address and reads the
                                // device values again.
                                if (getActivity() instanceof WebviewActivity) {
                                    getActivity().finish();
                                }else {
                                    if (webView != null) {
                                        Logger.debug("redeem reload");
                                        webView.loadUrl(buildUrl(), headers);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private class CashoutCustomJavascriptInterface extends CustomJavascriptInterface {
    }
}
