// Stand-in for Facebook Audience Network's NativeAdsManager: no ad network is reached, so every
// load reports "No fill" on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

public class NativeAdsManager {
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds(EnumSet<NativeAd.MediaCacheFlag> mediaCacheFlags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // 1001 is the SDK's code for no fill.
                    listener.onAdError(new AdError(1001, "No fill"));
                }
            }
        });
    }

    public NativeAd nextNativeAd() {
        return null;
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
