// Stand-in for the Fyber SDK's RewardedVideoActivity: plays the video of the started adapter and
// finishes with the extra ENGAGEMENT_STATUS (CLOSE_FINISHED, CLOSE_ABORTED or ERROR).
package com.fyber.ads.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fyber.Fyber;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.TPNVideoValidationResult;

public class RewardedVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RewardedVideoMediationAdapter<?> video = Fyber.getConfigs().getRewardedVideoAdapter();
        if (video == null) {
            finishWith("ERROR");
            return;
        }
        video.setListener(new RewardedVideoMediationAdapter.Listener() {
            @Override
            public void onValidationEvent(TPNVideoValidationResult result) {
            }

            @Override
            public void onVideoEnded(String engagementStatus) {
                video.setListener(null);
                finishWith(engagementStatus);
            }
        });
        video.startVideo(this);
    }

    private void finishWith(String engagementStatus) {
        setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", engagementStatus));
        finish();
    }
}
