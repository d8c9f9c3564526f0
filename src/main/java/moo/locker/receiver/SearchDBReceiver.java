package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import moo.locker.backend.BackendConfig;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.Search;
import moo.locker.core.Logger;
import moo.locker.util.AppUtils;

/**
 * Fetches searches off the main thread and stores them after a delay. Does nothing without all
 * permissions.
 */
public class SearchDBReceiver extends BroadcastReceiver {

    private Context context;
    private SearchBackend repository;

    @Override
    public void onReceive(Context ctx, Intent intent) {

        if (AppUtils.hasAllPermissions(ctx)) {
            Logger.log("SearchDBReceiver:NetworkAccess");
            // Both fields are replaced on every broadcast. The task reads repository when it runs,
            // not when it is created.
            this.context = ctx;
            repository = new SearchBackend(context);

            new SearchTask().execute();
        }
    }

    public class SearchTask  extends AsyncTask<Void, Void, Search[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Search[] doInBackground(Void... params) {
            // Runs on a background thread. A null result means nothing is saved.
            return repository.getSearches();
        }

        @Override
        protected void onPostExecute(final Search[] searches) {
            super.onPostExecute(searches);

            // The save is delayed by BackendConfig.getReceiverDelay() milliseconds on the thread that
            // runs onPostExecute.
            if (searches != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        repository.saveSearches(searches);
                    }
                }, BackendConfig.getReceiverDelay());
            }
        }
    }

}
