/*
 * Requests native ads through the Facebook Audience Network and reports the result through
 * AdLoadListener callbacks. With no ad config in AppCore it fails at once without a request.
 * Otherwise a NativeAdsManager built with the placement id from LockManager asks for one ad. Its
 * callbacks then turn the result into onAdsReady or onAdsFailed.
 */
package moo.locker.common;

import android.content.Context;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.HashMap;
import java.util.Map;

import moo.locker.LockManager;
import moo.locker.core.AppCore;
import moo.locker.core.Logger;

public class NativeAdLoader {

    public static void loadAds(Context context, final AdLoadListener listener) {
        if (AppCore.getInstance().getAdConfig() == null) {
            listener.onAdsFailed();
            return;
        }

        // The last argument asks for one ad, which matches the loop bound in onAdsLoaded.
        final NativeAdsManager adsManager = new NativeAdsManager(context, LockManager.getFanId(context), 1);

        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                if (listener != null) {
                    // Collect the loaded ads, skipping duplicates by id
                    Map<String, NativeAd> ads = new HashMap<>();
                    // Takes at most one ad. If nextNativeAd returns null, onAdsReady receives an
                    // empty array rather than a failure callback.
                    for (int i = 0; i < 1; i++) {
                        NativeAd nativeAd = adsManager.nextNativeAd();
                        if (nativeAd != null) {
                            String adsId = nativeAd.getId();
                            if (!ads.keySet().contains(adsId)) {
                                ads.put(adsId, nativeAd);
                            }
                        }
                    }

                    listener.onAdsReady(ads.values().toArray(new NativeAd[ads.values().size()]));
                }
            }

            @Override
            public void onAdError(AdError adError) {
                Logger.log("adError:" + adError.getErrorMessage());
                listener.onAdsFailed();
            }
        });

        // MediaCacheFlag.ALL has the manager cache the ad images and video before it reports the
        // ads as loaded.
        adsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
    }

    public interface AdLoadListener {
        void onAdsReady(NativeAd[] nativeAds);

        void onAdsFailed();
    }
}
