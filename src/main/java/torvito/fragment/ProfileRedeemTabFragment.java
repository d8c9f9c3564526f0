/*
 * Shows the redeem page in a web view, at a cashout URL whose query parameters carry device and
 * locale details. The client and the "redeem" JavaScript interface are attached once the view
 * exists. A "webview.receiver" broadcast reloads the page and can ask for a scroll to the top,
 * which the client carries out after the next page load ends. The invite tab listens on the same
 * action, so one broadcast reloads every such tab that is attached.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.common.Countries;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;

public class ProfileRedeemTabFragment extends ExtendWebViewFragment {

    public static ProfileRedeemTabFragment newInstance(Bundle args) {
        ProfileRedeemTabFragment instance = new ProfileRedeemTabFragment();
        instance.setArguments(args != null ? args : new Bundle());
        return instance;
    }

    private View rootView;
    private String url;
    private WebView webView;
    /**
     * Set from each broadcast and read once by onPageFinished, which clears it.
     */
    public boolean scrollToTop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new RedeemCustomWebViewClient(rootView, url, "profile_redeem_webview.init"));

        // Page scripts reach this interface under the name "redeem".
        webView.addJavascriptInterface(new RedeemCustomJavascriptInterface(), "redeem");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listens on the same action as the invite tab, for as long as the fragment is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(scrollReceiver, new IntentFilter("webview.receiver"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scrollReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("ProfileRedeemTabFragment:onDestroy");
    }

    /**
     * Parameters go into a HashMap, so their order in the query string is not fixed. "ty" and "sp"
     * are always added, along with "shw", the lower-cased app name. "dc" is added only when the
     * country code is found in Countries, and "imei" only when a device id is available. "dbg" is
     * added only when Config.redeemDebug is on.
     */
    private String buildUrl() {
        String url = torvito.backend.Link.cashoutUrl;
        Map<String, String> params = new HashMap<>();
        params.put("ty", "redeem");

        String cc = Utils.getCountryCode();
        if (cc != null) {
            int idx = Countries.indexOf(cc);
            if (idx >= 0) {
                // A plus sign is put in front of the dial code, so an entry of 44 gives "+44".
                String phoneCode = "+" + Countries.dialCodes[idx];
                params.put("dc", phoneCode);
            }
        }

        String deviceId = Utils.getDeviceId();
        if (deviceId != null) {
            params.put("imei", deviceId);
        }

        params.put("sp", Utils.getOperatorName());

        if (Config.redeemDebug) {
            params.put("dbg", "1");
        }

        params.put("shw", Utils.getAppName().toLowerCase());

        // build params
        url += Utils.buildQueryString(params);
        return url;
    }

    private class RedeemCustomWebViewClient extends CustomWebViewClient {
        public RedeemCustomWebViewClient(View view, String initUrl, String initKey) {
            super(view, initUrl, initKey);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The flag is cleared first so that later page loads do not scroll again. The scroll
            // to (0, 0) runs 500 ms after the page finishes.
            if (scrollToTop) {
                scrollToTop = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.scrollTo(0, 0);
                    }
                }, 500);
            }
        }
    }

    // handle javascript call from web view
    private class RedeemCustomJavascriptInterface extends CustomJavascriptInterface {

    }

    private BroadcastReceiver scrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("redeem:mRedeemReceiver:" + (getContext() != null));
            // The flag becomes false when the extra is missing, so only broadcasts that ask for it
            // lead to a scroll.
            scrollToTop = intent.getBooleanExtra("redeem_tab_scroll_top", false);
            if (getContext() != null) {
                onRefresh();
            }
        }
    };
}
