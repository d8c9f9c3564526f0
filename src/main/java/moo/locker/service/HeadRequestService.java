package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import moo.locker.core.ApiClient;

/**
 * Fires the skipped ad's tracking link.
 */
public class HeadRequestService extends IntentService {

    public HeadRequestService() {
        super("HeadRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String trackingUrl = intent.getStringExtra("tracking_url");
        if (trackingUrl != null) {
            ApiClient.getInstance().url(trackingUrl).head().tag("HeadRequestService").execute();
        }
    }
}
