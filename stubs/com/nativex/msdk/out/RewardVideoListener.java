// Stand-in for the NativeX ads SDK's RewardVideoListener.
package com.nativex.msdk.out;

public interface RewardVideoListener {
    void onVideoLoadSuccess();

    void onVideoLoadFail();

    void onVideoAdClicked(String unitId);

    void onShowFail(String errorMsg);

    void onAdShow();

    void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount);
}
