/*
 * Plugs the Fyber network itself into the mediation framework as an adapter that offers
 * interstitials only. The banner and rewarded video getters return null, the interstitial getter
 * hands back an adapter built with this instance, and starting needs no configuration.
 */
package com.fyber.mediation.fyber;

import android.app.Activity;

import com.fyber.Fyber;
import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.ads.interstitials.fyber.FyberInterstitialAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.mediation.MediationAdapter;

import java.util.Map;

public final class FyberAdapter extends MediationAdapter {

    /**
     * Created together with the adapter, so every call to the interstitial getter returns this
     * same instance.
     */
    private FyberInterstitialAdapter interstitial = new FyberInterstitialAdapter(this);

    @Override
    public final BannerMediationAdapter<FyberAdapter> getBannerMediationAdapter() {

        // returning NULL for not-implemented APIs
        return null;
    }

    @Override
    public final InterstitialMediationAdapter<FyberAdapter> getInterstitialMediationAdapter() {

        return interstitial;
    }

    @Override
    public final RewardedVideoMediationAdapter<FyberAdapter> getVideoMediationAdapter() {

        // returning NULL for not-implemented APIs
        return null;
    }

    @Override
    public final boolean startAdapter(Activity activity, Map<String, Object> configParams) {

        return true;
    }

    @Override
    public final String getName() {

        return "Fyber";
    }

    @Override
    public final String getVersion() {

        // Reports the core SDK's version constant as this adapter's version.
        return Fyber.VERSION;
    }

}
