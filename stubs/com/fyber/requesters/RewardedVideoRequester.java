// Stand-in for the Fyber SDK's RewardedVideoRequester: asks the video adapter started by
// Fyber.start() for a video and answers through the callback when the adapter validates it.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.TPNVideoValidationResult;

public class RewardedVideoRequester {
    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public void request(final Context context) {
        if (Fyber.getConfigs().getCredentials() == null) {
            callback.onRequestError(RequestError.SDK_NOT_STARTED);
            return;
        }
        final RewardedVideoMediationAdapter<?> video = Fyber.getConfigs().getRewardedVideoAdapter();
        if (video == null) {
            callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
            return;
        }
        video.setListener(new RewardedVideoMediationAdapter.Listener() {
            @Override
            public void onValidationEvent(TPNVideoValidationResult result) {
                video.setListener(null);
                if (result == TPNVideoValidationResult.Success) {
                    callback.onAdAvailable(new Intent(context, RewardedVideoActivity.class));
                } else {
                    callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
                }
            }

            @Override
            public void onVideoEnded(String engagementStatus) {
            }
        });
        video.requestVideo(context);
    }
}
