// Stand-in for the Fyber SDK's own interstitial adapter; no interstitials are served.
package com.fyber.ads.interstitials.fyber;

import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.mediation.fyber.FyberAdapter;

public class FyberInterstitialAdapter extends InterstitialMediationAdapter<FyberAdapter> {

    public FyberInterstitialAdapter(FyberAdapter adapter) {
        super(adapter);
    }
}
