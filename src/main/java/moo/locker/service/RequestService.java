package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import moo.locker.backend.ProfileBackend2;
import moo.locker.core.Logger2;
import moo.locker.core.Result2;

/**
 * Credits the coins of a clicked Facebook ad.
 */
public class RequestService extends IntentService {

    public RequestService() {
        super("RequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Result2 result = new ProfileBackend2(this).updateCoin(intent.getIntExtra("amount", 0),
                intent.getStringExtra("title"), intent.getStringExtra("fbId"));
        Logger2.log("RequestService, updateCoin=" + result.isSuccess());
    }
}
