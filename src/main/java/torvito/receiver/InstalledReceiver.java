/*
 * Reacts to app installs and removals by queueing matching ad rows for the backend. For either
 * package action it clears the installed-apps cache, takes the package id from the intent data,
 * and looks up the SyncTable row with that app_id. It skips rows in status 6 or 7, the removal
 * half of an update, and installs that are not from the Play Store, not in status 1 or replacing
 * an existing package. Every other row has its stored JSON parsed as an Ad and passed to
 * InstalledBackend.queueApp, with action 2 for an install or 3 for a removal.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import torvito.backend.AdBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.model.Ad;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Logger;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.orm.query.Condition;
import com.orm.query.Select;

public class InstalledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info("InstalledReceiver action=" + action);

        if (action == null) {
            Analytics.trackExceptionEvent("Log", "installed_receiver", "action == null");
            return;
        }

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_REMOVED:
            {
                // Cleared before any check, so the cache is dropped even when the intent has no
                // data or the app has no row.
                AdBackend.clearInstalledAppsCache(context);

                Uri intentData = intent.getData();

                if (intentData == null) {
                    Analytics.trackExceptionEvent("Log", "installed_receiver", "data == null");
                    return;
                }

                // For a package: URI the scheme-specific part is the package id.
                String appId = intentData.getEncodedSchemeSpecificPart();
                Logger.info("InstalledReceiver appId=" + appId);

                if (appId == null) {
                    Analytics.trackExceptionEvent("Log", "installed_receiver", "appId == null");
                    return;
                }

                SyncTable row = Select.from(SyncTable.class)
                        .where(Condition.prop("app_id").eq(appId))
                        .first();

                Logger.info("InstalledReceiver row.appId=" + (row != null ? row.getAppId() : "NULL") +
                        ", row.status=" + (row != null ? SyncTable.getStatusDescription(row.getStatus()) : "NULL"));

                if (row == null) {
                    return;
                }

                if (row.getStatus() == 6) {
                    return;
                }

                if (row.getStatus() == 7) {
                    return;
                }

                // A removal with EXTRA_REPLACING set is the first half of an update, so it is not
                // treated as an uninstall.
                if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }

                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    if (!Utils.isInstalledFromPlayStore(appId)) {
                        Logger.debug("installed_receiver:not store version");
                        return;
                    }

                    Logger.debug("row.getStatus():" + row.getStatus());
                    // Only a fresh install of a row in status 1 is queued
                    if (row.getStatus() != 1 || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        return;
                    }
                }

                // Example: the removal of a row in status 1 with no replacing flag reaches this
                // point and is queued with action 3.
                int actionToQueue = action.equals(Intent.ACTION_PACKAGE_ADDED) ? 2 : 3;
                Ad ad = App.getGson().fromJson(row.getJson(), Ad.class);

                InstalledBackend.queueApp(context, ad, actionToQueue);

                break;
            }
        }
    }


}
