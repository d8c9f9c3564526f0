// Stand-in for Facebook Audience Network's NativeAdsManager: no ad network is reached; every load
// fills at once on the main thread with up to numAdsRequested stand-in ads, numbered on from the
// last one served in this process.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

public class NativeAdsManager {
    private final String placementId;
    private final int numAdsRequested;
    private static int served;
    private Listener listener;
    private int handedOut;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds(EnumSet<NativeAd.MediaCacheFlag> mediaCacheFlags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdsLoaded();
                }
            }
        });
    }

    public NativeAd nextNativeAd() {
        if (handedOut == numAdsRequested) {
            return null;
        }
        handedOut++;
        return new NativeAd(placementId, ++served);
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
