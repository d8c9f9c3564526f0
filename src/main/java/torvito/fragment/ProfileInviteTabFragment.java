/*
 * Shows the referrer history web page in the invite tab, using the web view setup of
 * ExtendWebViewFragment. The URL is built before the view is created, then handed to the client
 * when the view is set up, and the page can call into the app through the "invite" JavaScript
 * interface. A local broadcast on "webview.receiver", received while the fragment is attached,
 * reloads the page. When "invite_chart" has expired, the parent's "invite" tab gets a badge.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.core.Config;

import com.moolocker.R;

public class ProfileInviteTabFragment extends ExtendWebViewFragment {

    /**
     * A null args is replaced by an empty Bundle.
     */
    public static ProfileInviteTabFragment newInstance(Bundle args) {
        ProfileInviteTabFragment instance = new ProfileInviteTabFragment();
        instance.setArguments(args != null ? args : new Bundle());
        return instance;
    }

    private View rootView;
    private String url;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the redeem tab.
        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        // webView and url must be set here, because onViewCreated builds the web view client from
        // them.
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new InviteCustomWebViewClient(rootView, url, "profile_invite_webview.init"));

        // Page scripts reach this interface under the name "invite".
        webView.addJavascriptInterface(new InviteCustomJavascriptInterface(), "invite");

        if (getActivity() != null && !getActivity().isFinishing()) {
            // show expired
            if (getParentFragment() != null) {
                // The parent is cast to ProfileFragment, so this tab must be placed inside one.
                if (isExpired("invite_chart")) {
                    ((ProfileFragment) getParentFragment()).setTabBadgeByName("invite", true, "invite_chart");
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The receiver is registered on attach and removed on detach, using the same instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("webview.receiver"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }

    /**
     * With inviteDebug off, the result is rewardsProfileUrl followed by
     * "ty=history&htype=referrer&ll=1"; with it on, "&dbg=1" comes before "&ll=1".
     */
    private String buildUrl() {
        // Parameters are appended directly after rewardsProfileUrl, so that value must already
        // end with the query separator.
        return Link.rewardsProfileUrl
                + "ty=history"
                + "&htype=referrer"
                + (Config.inviteDebug ? "&dbg=1" : "")
                + "&ll=1";
    }

    /**
     * Reloads through the base onRefresh, but only while the fragment still has a context.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getContext() != null) {
                onRefresh();
            }
        }
    };

    private class InviteCustomWebViewClient extends CustomWebViewClient {
        public InviteCustomWebViewClient(View view, String initUrl, String initKey) {
            super(view, initUrl, initKey);
        }
    }

    // handle javascript call from web view
    private class InviteCustomJavascriptInterface extends CustomJavascriptInterface {

    }
}
