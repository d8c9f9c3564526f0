// Stand-in for the NativeX ads SDK's MVRewardVideoHandler: a plain stand-in video that loads at
// once and, when shown, plays to the end at once. Answers go through the listener.
package com.nativex.msdk.out;

import android.app.Activity;

public class MVRewardVideoHandler {
    private RewardVideoListener listener;
    private boolean ready;

    public MVRewardVideoHandler(Activity activity, String unitId) {
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        ready = true;
        if (listener != null) {
            listener.onVideoLoadSuccess();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void show(String placement) {
        show(placement, null);
    }

    public void show(String placement, String userId) {
        if (listener == null) {
            return;
        }
        if (!ready) {
            listener.onShowFail("No video loaded");
            return;
        }
        ready = false;
        listener.onAdShow();
        listener.onAdClose(true, "Reward", 1f);
    }
}
