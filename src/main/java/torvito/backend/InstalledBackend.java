/*
 * Reports per-ad app events (new install, removal, skip and open) to the offers profile endpoint.
 * It also keeps a local SyncTable of tracked apps, and some status changes on those rows trigger a
 * background sync job. Each post method checks connectivity, then builds a parameter map from an
 * Ad through buildInstallBundle and buildRequestParams. It runs a synchronous HTTP request and
 * maps the JSON reply to a Result. The queue methods find or create the row keyed by app_id, apply
 * status-transition rules in queueApp, then persist the row and schedule the job through
 * queueAppRow. All of these calls share one lazily created static job dispatcher.
 */
package torvito.backend;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;

import torvito.backend.model.Ad;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.service.SyncService;
import torvito.util.Utils;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.Map;

public class InstalledBackend {

    /**
     * Null until the first scheduling in queueAppRow creates it; that instance is reused for every
     * later job.
     */
    private static FirebaseJobDispatcher jobDispatcher;

    /**
     * The four post methods map the reply the same way. No network gives OFFLINE, and a failed
     * request returns the HTTP Result unchanged. A parsed reply with its success flag set is
     * returned as data. An unsuccessful reply with a non-empty message gives CUSTOM carrying that
     * message. Anything else (an unparsable body, or a failure with no message) gives DATA.
     */
    public static Result postUninstalledApp(Ad installedAd) {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }
        Logger.log("InstalledBackend postUninstalledApp, ad.app_id=" + installedAd.app_id);

        Bundle b = new Bundle();
        // A removal sends only aid and sid. sid is the "sid" query parameter of the ad's tracking
        // link, and it is left out of the bundle when the ad has no link.
        b.putString("aid", installedAd.ad_id);
        if (installedAd.tracking_link != null) {
            UrlQuerySanitizer url = new UrlQuerySanitizer(installedAd.tracking_link);
            b.putString("sid", url.getValue("sid"));
        }
        Result result = Http.newRequest().url(Link.offersProfileUrl).params(buildRequestParams(4, b)).tag(getTag(4)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            Response resp = null;
            try {
                // A malformed body leaves resp null, which falls through to Error.DATA below.
                resp = App.getGson().fromJson(str, Response.class);
            } catch (JsonSyntaxException e) {
            }
            if (resp != null) {
                if (resp.success) {
                    return new Result(null, resp);
                }
                if (resp.message != null && !resp.message.isEmpty()) {
                    return new Result(Error.CUSTOM, resp.message);
                }
            }
            return new Result(Error.DATA);
        }
        return result;
    }

    /**
     * Shared by the install, skip and open posts. dt is stored as its decimal string, so 3 becomes
     * "3". A null country code is sent as "-" so the ct key always has a value.
     */
    private static Bundle buildInstallBundle(Ad ad, int dt) {
        Bundle b = new Bundle();
        b.putString("aid", ad.ad_id);
        if (ad.tracking_link != null) {
            UrlQuerySanitizer url = new UrlQuerySanitizer(ad.tracking_link);
            b.putString("sid", url.getValue("sid"));
        }
        b.putString("pt", ad.campaign_name);
        b.putString("dt", String.valueOf(dt));
        String cc2 = Utils.getCountryCode();
        if (cc2 == null) cc2 = "-";
        b.putString("ct", cc2);
        return b;
    }

    public static Result postNewInstalledApp(Ad ad, int dt) {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }
        Logger.log("InstalledBackend postNewInstalledApp, ad.app_id=" + ad.app_id);

        Bundle b = buildInstallBundle(ad, dt);
        // Request id 3 maps to op post_new_install_data in buildRequestParams.
        Result result = Http.newRequest().url(Link.offersProfileUrl).params(buildRequestParams(3, b)).tag(getTag(3)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            Response resp = null;
            try {
                resp = App.getGson().fromJson(str, Response.class);
            } catch (JsonSyntaxException e) {
            }
            if (resp != null) {
                if (resp.success) {
                    return new Result(null, resp);
                }
                if (resp.message != null && !resp.message.isEmpty()) {
                    return new Result(Error.CUSTOM, resp.message);
                }
            }
            return new Result(Error.DATA);
        }
        return result;
    }

    public static Result postSkippedApp(Ad ad, int dt) {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }
        Logger.log("InstalledBackend postSkippedApp, ad.app_id=" + ad.app_id);

        Bundle b = buildInstallBundle(ad, dt);
        // Request id 6 maps to op skip_ad, and it is the only id that getTag gives a distinct tag.
        Result result = Http.newRequest().url(Link.offersProfileUrl).params(buildRequestParams(6, b)).tag(getTag(6)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            Response resp = null;
            try {
                resp = App.getGson().fromJson(str, Response.class);
            } catch (JsonSyntaxException e) {
            }
            if (resp != null) {
                if (resp.success) {
                    return new Result(null, resp);
                }
                if (resp.message != null && !resp.message.isEmpty()) {
                    return new Result(Error.CUSTOM, resp.message);
                }
            }
            return new Result(Error.DATA);
        }
        return result;
    }

    public static Result postOpenedApp(Ad ad, int dt) {
        return postOpenedAppRequest(ad, dt, false);
    }

    /**
     * rtn and the debug flag are added straight into the map after buildRequestParams, so only
     * open requests can carry rtn=1 or dbg=1; postOpenedApp always passes false.
     */
    public static Result postOpenedAppRequest(Ad ad, int dt, boolean rtn) {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }
        Logger.log("InstalledBackend postOpenedApp, ad.app_id=" + ad.app_id);

        Bundle b = buildInstallBundle(ad, dt);
        Map<String, String> params = buildRequestParams(7, b);
        if (rtn)
            params.put("rtn", "1");
        if (Config.sendDebugFlag)
            params.put("dbg", "1");

        Result result = Http.newRequest().url(Link.offersProfileUrl).params(params).tag(getTag(7)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            Response resp = null;
            try {
                resp = App.getGson().fromJson(str, Response.class);
            } catch (JsonSyntaxException e) {
            }
            if (resp != null) {
                if (resp.success) {
                    return new Result(null, resp);
                }
                if (resp.message != null && !resp.message.isEmpty()) {
                    return new Result(Error.CUSTOM, resp.message);
                }
            }
            return new Result(Error.DATA);
        }
        return result;
    }

    /**
     * Only id 6 gets a suffix. Ids 3, 4 and 7 all produce the bare tag "InstalledBackend.".
     */
    private static String getTag(int id) {
        StringBuilder sb = new StringBuilder();
        sb.append("InstalledBackend.");
        switch (id) {
            case 6:
                sb.append("skip");
                break;
        }
        return sb.toString();
    }

    /**
     * Every request carries view, did and app; the id only picks op and the extra keys. For
     * example, id 7 gives op open_ad plus the bundle keys, language, network status and device
     * name. Id 4 gives delete_installed_ad with just aid and sid. Any other id sends only the
     * common keys. A bundle key that was never set is put as a null value, which HashMap accepts.
     */
    private static Map<String, String> buildRequestParams(int id, Bundle bundle) {
        Map<String, String> params = new HashMap<>();

        params.put("view", "json");
        params.put("did", Utils.getAndroidId());

        switch (id) {
            case 3:
            case 6:
            case 7:
                params.put("op", id == 3 ? "post_new_install_data" : (id == 7 ? "open_ad" : "skip_ad"));
                params.put("aid", bundle.getString("aid"));
                params.put("sid", bundle.getString("sid"));
                params.put("pt", bundle.getString("pt"));
                params.put("dt", bundle.getString("dt"));
                params.put("ct", bundle.getString("ct"));
                params.put("ln", Utils.getLanguageCode());
                params.put("app_type", Utils.getNetworkStatus());
                params.put("pm", Utils.getDeviceName());
                break;
            case 4:
                params.put("op", "delete_installed_ad");
                params.put("aid", bundle.getString("aid"));
                params.put("sid", bundle.getString("sid"));
                break;
        }

        params.put("app", Utils.getPackageName());

        return params;
    }

    /**
     * Rebuilds the Ad from the JSON snapshot stored on the row. Nothing happens when appId is null
     * or no row matches, so only apps that are already tracked can be requeued this way. The log
     * line runs before the null check.
     */
    public static void queueAppById(Context context, String appId, int status) {
        Logger.log("InstalledBackend queueApp, appId=" + appId + ", status=" + SyncTable.getStatusDescription(status));
        if (appId == null) return;
        SyncTable row = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(appId)).first();

        if (row != null) {
            Ad ad = App.getGson().fromJson(row.getJson(), Ad.class);
            queueApp(context, ad, status);
        }
    }

    public static void queueApp(Context context, Ad ad, int status) {
        Logger.log("InstalledBackend queueApp, ad.app_id=" + ad.app_id + ", status=" + SyncTable.getStatusDescription(status));

        SyncTable row = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(ad.app_id)).first();
        // First sight of this app. The opened time is "now" and the JSON snapshot of the ad is
        // taken once, here.
        if (row == null) {
            row = new SyncTable();
            row.setAdId(ad.ad_id);
            row.setAppId(ad.app_id);
            if (ad.opened) {
                row.setOpenedTimestamp(Utils.getNowSeconds());
            }
            row.setJson(App.getGson().toJson(ad));
        } else {
            // Status 2 always goes on to queueAppRow, whatever status the row already has.
            if (status == 2) {
                row.setTimestamp(Utils.getNowSeconds());
            } else {
                // Row already in status 5: only record the first open time
                if (row.getStatus() == 5 && ad.opened && row.getOpenedTimestamp() == 0) {
                    // Unlike the new-row path, this takes the opened time from the ad itself. It
                    // returns early, so the row's status and timestamp stay the same and no sync
                    // job is scheduled.
                    row.setOpenedTimestamp(ad.timestamp);
                    row.setJson(App.getGson().toJson(ad));
                    row.save();
                    return;
                }
                // Status 4 never replaces 5. On API 21 and above, 5 never replaces 2; below API 21
                // that change goes through.
                if (status == 4 && row.getStatus() == 5) {
                    return;
                } else if (status == 5 && row.getStatus() == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
            }
        }

        // Every other case reaches here, including a newly created row.
        queueAppRow(context, row, status);
    }

    /**
     * Status and timestamp are saved before any scheduling, so the row is stored even when the
     * device is offline or the status does not schedule a job.
     */
    public static void queueAppRow(Context context, SyncTable row, int status) {
        Logger.log("InstalledBackend queueApp 2, row.appId=" + row.getAppId() + ", status=" + SyncTable.getStatusDescription(status));

        row.setStatus(status);
        row.setTimestamp(Utils.getNowSeconds());
        row.save();

        // Only statuses 2, 3, 5 and 7 schedule a sync, and only while connected; any other status
        // is just persisted.
        switch (status) {
            case 2:
            case 3:
            case 5:
            case 7:
                if (Utils.isNetworkConnected()) {
                    if (jobDispatcher == null) {
                        jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                    }
                    // The fixed tag together with replaceCurrent makes a new queue call replace a
                    // pending sync job instead of adding a second one. The 0 to 0 window asks for
                    // the job to run as soon as any network is available.
                    Job myJob = jobDispatcher.newJobBuilder()
                            .setService(SyncService.class)
                            .setReplaceCurrent(true)
                            .setConstraints(Constraint.ON_ANY_NETWORK)
                            .setTrigger(Trigger.executionWindow(0, 0))
                            .setTag("sync_service")
                            .build();
                    // mustSchedule throws instead of returning a status code when the job cannot
                    // be scheduled.
                    jobDispatcher.mustSchedule(myJob);

                    // The history tab is flagged for reload only when a status-5 sync was actually
                    // scheduled.
                    if (status == 5) {
                        ProfileHistoryTabFragment.setReloadPending(true);
                    }
                }

                break;
        }
    }

    /**
     * Changes only the status: the timestamp stays as it was and no job is scheduled. Nothing
     * happens when the app has no row.
     */
    public static void updateAppStatus(Ad ad, int status) {
        SyncTable row = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(ad.app_id)).first();
        if (row != null) {
            row.setStatus(status);
            row.save();
        }
    }
}
