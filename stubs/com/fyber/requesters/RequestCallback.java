// Stand-in for the Fyber SDK's RequestCallback.
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {
    /**
     * intent opens the video; start it with startActivityForResult. The result carries
     * ENGAGEMENT_STATUS: CLOSE_FINISHED, CLOSE_ABORTED or ERROR.
     */
    void onAdAvailable(Intent intent);

    void onAdNotAvailable(AdFormat adFormat);

    void onRequestError(RequestError requestError);
}
