package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import moo.locker.backend.SearchBackend;
import moo.locker.core.Logger2;
import moo.locker.core.Result2;

/**
 * Reports an installed app that was found through the lock screen search.
 */
public class LogSearchService extends IntentService {

    public LogSearchService() {
        super("LogSearchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Result2 result = new SearchBackend(this).logInstalledApp(intent.getStringExtra("installed_app_title"),
                intent.getStringExtra("installed_app_id"));
        Logger2.log("LogSearchService, logInstalledApp=" + result.isSuccess());
    }
}
