// Stand-in for the Fyber SDK's MediationAdapter base class.
package com.fyber.mediation;

import android.app.Activity;

import com.fyber.Fyber;
import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.credentials.Credentials;

import java.util.Map;

public abstract class MediationAdapter {

    public abstract boolean startAdapter(Activity activity, Map<String, Object> configs);

    public abstract String getName();

    public abstract String getVersion();

    public abstract RewardedVideoMediationAdapter<? extends MediationAdapter> getVideoMediationAdapter();

    public abstract InterstitialMediationAdapter<? extends MediationAdapter> getInterstitialMediationAdapter();

    public abstract BannerMediationAdapter<? extends MediationAdapter> getBannerMediationAdapter();

    protected String getUserId() {
        Credentials credentials = Fyber.getConfigs().getCredentials();
        return credentials != null ? credentials.getUserId() : null;
    }

    /**
     * The value under key when it is of the given type, otherwise null.
     */
    public static <T> T getConfigValue(Map<String, Object> configs, String key, Class<T> type) {
        Object value = configs != null ? configs.get(key) : null;
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
