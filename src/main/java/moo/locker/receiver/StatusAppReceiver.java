package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import moo.locker.backend.SearchBackend;
import moo.locker.util.AppUtils;

/**
 * Refreshes the installed-app list on package changes and drops history for removed packages.
 */
public class StatusAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {

            if (AppUtils.hasAllPermissions(context)) {

                // The data URI's scheme-specific part is the package name. Changes to this app's
                // own package are ignored.
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                if(packageName.equals(context.getPackageName())){
                    return;
                }
                SearchBackend repository = new SearchBackend(context);
                repository.saveInstalledApps(true);
                // History is removed only on removal. The app list is refreshed for every action.
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
                    repository.removeHistory(packageName);
                }
            }
        }
    }

}
