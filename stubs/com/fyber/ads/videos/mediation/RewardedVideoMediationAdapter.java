// Stand-in for the Fyber SDK's RewardedVideoMediationAdapter base class. The adapter's events go
// to the listener set by the stand-in's RewardedVideoRequester and RewardedVideoActivity.
package com.fyber.ads.videos.mediation;

import android.app.Activity;
import android.content.Context;

import com.fyber.mediation.MediationAdapter;

public abstract class RewardedVideoMediationAdapter<V extends MediationAdapter> {
    private final V adapter;
    private Listener listener;
    private boolean completed;

    public RewardedVideoMediationAdapter(V adapter) {
        this.adapter = adapter;
    }

    public abstract void requestVideo(Context context);

    public abstract void startVideo(Activity activity);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void sendValidationEvent(TPNVideoValidationResult result) {
        if (listener != null) {
            listener.onValidationEvent(result);
        }
    }

    protected void notifyVideoStarted() {
        completed = false;
    }

    protected void notifyVideoCompleted() {
        completed = true;
    }

    protected void notifyVideoClosed() {
        if (listener != null) {
            listener.onVideoEnded(completed ? "CLOSE_FINISHED" : "CLOSE_ABORTED");
        }
    }

    protected void notifyVideoError() {
        if (listener != null) {
            listener.onVideoEnded("ERROR");
        }
    }

    public interface Listener {
        void onValidationEvent(TPNVideoValidationResult result);

        /**
         * engagementStatus is CLOSE_FINISHED, CLOSE_ABORTED or ERROR.
         */
        void onVideoEnded(String engagementStatus);
    }
}
