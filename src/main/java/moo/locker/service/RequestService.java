package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import moo.locker.backend.ProfileBackend;
import moo.locker.core.Logger;
import moo.locker.core.Result;

/**
 * Credits the coins of a clicked Facebook ad.
 */
public class RequestService extends IntentService {

    public RequestService() {
        super("RequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Result result = new ProfileBackend(this).updateCoin(intent.getIntExtra("amount", 0),
                intent.getStringExtra("title"), intent.getStringExtra("fbId"));
        Logger.log("RequestService, updateCoin=" + result.isSuccess());
    }
}
