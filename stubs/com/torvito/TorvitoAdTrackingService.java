// Stand-in for com.torvito.TorvitoAdTrackingService (the referral tracking service, not in the
// sources). Its tracking server can't be reached here, so each run tells the listener it failed.
package com.torvito;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class TorvitoAdTrackingService extends IntentService {
    private static Listener serviceListener;

    public TorvitoAdTrackingService() {
        super("TorvitoAdTrackingService");
    }

    public static void setServiceListener(Listener listener) {
        serviceListener = listener;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (serviceListener != null) {
                    serviceListener.onTorvitoError("Tracking server not reachable");
                }
            }
        });
    }

    public interface Listener {
        void onTorvitoComplete(String memberId);

        void onTorvitoError(String errorMsg);
    }
}
