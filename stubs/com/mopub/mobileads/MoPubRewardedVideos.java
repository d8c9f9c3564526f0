// Stand-in for the MoPub SDK's MoPubRewardedVideos: no ad network is reached, so every load
// reports no fill on the main thread and there is never a video to show.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MediationSettings;

public class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;

    public static void initializeRewardedVideo(Activity activity, MediationSettings... mediationSettings) {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(final String adUnitId, MediationSettings... mediationSettings) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return false;
    }

    public static void showRewardedVideo(String adUnitId) {
    }
}
