// Stand-in for the Fyber SDK's InterstitialMediationAdapter base class.
package com.fyber.ads.interstitials.mediation;

import com.fyber.mediation.MediationAdapter;

public abstract class InterstitialMediationAdapter<V extends MediationAdapter> {
    private final V adapter;

    public InterstitialMediationAdapter(V adapter) {
        this.adapter = adapter;
    }
}
