package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import moo.locker.backend.SearchBackend;
import moo.locker.core.AppCore;
import moo.locker.util.AppUtils;

/**
 * On any broadcast it receives, refreshes the stored installed-app list, but only when every
 * required permission is granted.
 */
public class InstalledDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppCore.init(context);
        if(AppUtils.hasAllPermissions(context)) {
            SearchBackend repository = new SearchBackend(context);
            repository.saveInstalledApps(true);
        }
    }
}
