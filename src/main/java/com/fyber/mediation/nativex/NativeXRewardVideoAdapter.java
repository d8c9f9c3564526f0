/*
 * Wraps the NativeX reward video handler as a Fyber rewarded video adapter and listens to the
 * handler's events itself. The constructor parses the configured unit string into a unit id and an
 * optional placement. When an activity and a unit id exist, it creates and loads the handler on
 * the UI thread. Later requests reload the same handler, and starting shows it with the placement
 * and user id. Each handler callback is forwarded as the matching Fyber validation or playback
 * notification.
 */
package com.fyber.mediation.nativex;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.TPNVideoValidationResult;
import com.fyber.mediation.MediationAdapter;
import com.fyber.utils.FyberLogger;
import com.nativex.msdk.out.MVRewardVideoHandler;
import com.nativex.msdk.out.RewardVideoListener;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeXRewardVideoAdapter extends RewardedVideoMediationAdapter<NativeXAdapter> implements RewardVideoListener {
    private final Activity activity;
    private MVRewardVideoHandler rewardVideoHandler;
    public String userId;
    private String fullUnitId;
    private String unitId;
    private String placement;

    public NativeXRewardVideoAdapter(NativeXAdapter adapterRef, Activity activity, Map<String, Object> configParams, String userId) {
        super(adapterRef);

        this.activity = activity;
        this.userId = userId;
        fullUnitId = MediationAdapter.getConfigValue(configParams, "FYBNativeXRewardedVideoID", String.class);
        if (com.fyber.utils.StringUtils.isNullOrEmpty(fullUnitId)) {
            FyberLogger.warn("NativeXRewardedVideoAdapter", "You need to provide the parameter: 'FYBNativeXRewardedVideoID. NativeX rewarded video will not be available");
        } else {
            parseUnitId(fullUnitId);

            // Without an activity or a parsed unit id, no handler is created, so requestVideo does
            // nothing.
            if (activity == null || TextUtils.isEmpty(unitId)) {
                Log.e("", "activity  is  null or UnitId is null");
            } else {
                loadRewardVideo();
            }
        }
    }

    void parseUnitId(String str) {
        if (TextUtils.isEmpty(str))
            return;

        try {
            // Accepts at least three digits, optionally followed by a dash and letters or digits.
            // "12345-abc" gives unitId "12345" and placement "abc", while "12345" leaves placement
            // unset so the ad is shown without one.
            Pattern NativeXNameRegex = Pattern.compile("^[0-9]{3,}(|-[a-zA-Z0-9]+)$");
            Matcher matcher = NativeXNameRegex.matcher(str);
            if (!matcher.matches()) {
                Log.e("", "The unit server parameter is error ");
                return;
            }

            String[] appStrs = str.split("-");
            if (appStrs != null && appStrs.length > 0) {
                unitId = appStrs[0];
                if (appStrs.length > 1) {
                    placement = appStrs[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadRewardVideo() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The handler is created here on the UI thread, so rewardVideoHandler stays null
                // until this runnable has run.
                rewardVideoHandler = new MVRewardVideoHandler(activity, unitId);
                rewardVideoHandler.setRewardVideoListener(NativeXRewardVideoAdapter.this);
                rewardVideoHandler.load();
            }
        });
    }

    @Override
    public void requestVideo(Context context) {
        if (null != rewardVideoHandler) {
            rewardVideoHandler.load();
        }
    }

    @Override
    public void startVideo(Activity activity) {
        if (rewardVideoHandler.isReady()) {
            // Posts through the activity given at construction rather than the parameter, and
            // passes the user id to show only when one is set.
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (TextUtils.isEmpty(userId)) {
                        rewardVideoHandler.show(placement);
                    } else {
                        rewardVideoHandler.show(placement, userId);
                    }

                }
            });
        }
    }

    @Override
    public void onVideoLoadSuccess() {
        super.sendValidationEvent(TPNVideoValidationResult.Success);

    }

    @Override
    public void onVideoLoadFail() {
        super.sendValidationEvent(TPNVideoValidationResult.Error);
    }

    @Override
    public void onVideoAdClicked(String unitId) {

    }

    @Override
    public void onShowFail(String errorMsg) {
        super.notifyVideoError();
    }

    @Override
    public void onAdShow() {
        super.notifyVideoStarted();

    }

    @Override
    public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
        // Completion is reported only for a fully watched video and always before the close
        // notification.
        if (isCompleteView) {
            super.notifyVideoCompleted();
        }
        super.notifyVideoClosed();
    }
}
