/*
 * Adds a "community" JavaScript object for page scripts. It also flags the community tab badge on
 * the parent ProfileFragment when isExpired("community_chart") is true.
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.backend.Link;

import com.moolocker.R;

/**
 * Community tab that loads Link.profileChartUrl through the ExtendWebViewFragment client.
 */
public class ProfileCommunityTabFragment extends ExtendWebViewFragment {

    private WebView webView;
    private String url;
    private View rootView;

    public static ProfileCommunityTabFragment newInstance(Bundle extras) {
        ProfileCommunityTabFragment fragment = new ProfileCommunityTabFragment();
        fragment.setArguments(extras != null ? extras : new Bundle());
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        // The URL is read again from Link.profileChartUrl each time a view is created.
        url = buildUrl();
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new CommunityCustomWebViewClient(rootView, url, "chart_webview.init"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Page scripts reach the interface as window.community.
        webView.addJavascriptInterface(new CommunityJavascriptInterface(), "community");
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The parent is cast to ProfileFragment, so this check assumes the tab is hosted in
            // one; it is skipped when the activity is gone or finishing.
            if (getParentFragment() != null && isExpired("community_chart")) {
                ((ProfileFragment) getParentFragment()).setTabBadgeByName("community", true, "community_chart");
            }
        }
    }

    private String buildUrl() {
        return Link.profileChartUrl;
    }

    /**
     * Both inner classes only pass through to the ExtendWebViewFragment versions and add no
     * behaviour of their own.
     */
    private class CommunityCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        public CommunityCustomWebViewClient(View root, String url, String taskName) {
            super(root, url, taskName);
        }
    }

    private class CommunityJavascriptInterface extends ExtendWebViewFragment.CustomJavascriptInterface {

    }
}
