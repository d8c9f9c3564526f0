package torvito.service;

import android.app.IntentService;
import android.content.Intent;

import torvito.core.Http;

/**
 * Hits the "tracking_url" extra once in the background, for example when an offer is skipped.
 */
public class HeadRequestService extends IntentService {

    public HeadRequestService() {
        super("HeadRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent != null ? intent.getStringExtra("tracking_url") : null;
        if (url != null) {
            Http.newRequest().url(url).tag("HeadRequestService").execute();
        }
    }
}
