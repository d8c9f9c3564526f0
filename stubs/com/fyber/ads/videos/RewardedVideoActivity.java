// Stand-in for the Fyber SDK's RewardedVideoActivity: plays the video of the started adapter and
// finishes with the extra ENGAGEMENT_STATUS (CLOSE_FINISHED, CLOSE_ABORTED or ERROR). On
// CLOSE_FINISHED it makes the ad network's server-to-server reward call for the user given to
// Fyber.withUserId: GET {server.url}/fyber/?appid=..&uid=.. on the System property server.url.
package com.fyber.ads.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fyber.Fyber;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.TPNVideoValidationResult;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.UrlBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RewardedVideoActivity extends Activity {
    private static final String TAG = "RewardedVideoActivity";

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
                if ("CLOSE_FINISHED".equals(engagementStatus)) {
                    reward();
                }
                finishWith(engagementStatus);
            }
        });
        video.startVideo(this);
    }

    private static void reward() {
        final String url = UrlBuilder.newBuilder(System.getProperty("server.url") + "/fyber/",
                Fyber.getConfigs().getCredentials()).buildUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    FyberLogger.info(TAG, "reward " + url + ": HTTP " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    FyberLogger.logException(TAG, "reward " + url, e);
                }
            }
        }).start();
    }

    private void finishWith(String engagementStatus) {
        setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", engagementStatus));
        finish();
    }
}
