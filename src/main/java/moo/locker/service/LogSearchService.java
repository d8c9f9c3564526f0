package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import moo.locker.backend.SearchBackend;
import moo.locker.core.Logger;
import moo.locker.core.Result;

/**
 * Reports an installed app that was found through the lock screen search.
 */
public class LogSearchService extends IntentService {

    public LogSearchService() {
        super("LogSearchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Result result = new SearchBackend(this).logInstalledApp(intent.getStringExtra("installed_app_title"),
                intent.getStringExtra("installed_app_id"));
        Logger.log("LogSearchService, logInstalledApp=" + result.isSuccess());
    }
}
