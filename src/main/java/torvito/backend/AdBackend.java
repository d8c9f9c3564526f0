/*
 * Fetches ad offers and affiliate lists from the backend and turns each HTTP response into a
 * Result that holds either a parsed model or an Error code. fetchAllAds and fetchAds send query
 * parameters built by buildAdParams. That method calls getExcludedAppIds, which merges the
 * launchable packages on the device, app ids from matching sync-table rows and, optionally, this
 * app's own package into one Base64 list. Each endpoint gets its request tag from getEndpointTag
 * by feature number. Static helpers clear the local ad table, drop the cached installed-apps
 * preference and encode the installed package list.
 */
package torvito.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import torvito.backend.model.AdsResponse;
import torvito.backend.model.AffiliatesResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.AdTable;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdBackend {

    /**
     * Deletes every row of the local ad table.
     */
    public static void clearAds() {
        AdTable.deleteAll(AdTable.class);
    }

    /**
     * Collects the package of every activity that answers a bare ACTION_MAIN intent, with no
     * category filter. A RuntimeException from the query is swallowed, and the result is then an
     * empty set. Each call returns a new mutable set, which getExcludedAppIds goes on to extend.
     * The method is synchronized on the class, so concurrent callers run it one at a time.
     */
    private static synchronized Set<String> getLaunchablePackages() {
        Set<String> nonOfferPackages = new HashSet<>();
        PackageManager pm = App.getInstance().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);

        List<ResolveInfo> appList;
        try {
            appList = pm.queryIntentActivities(intent, 0);

        } catch (RuntimeException e) {
            appList = null;
        }

        if (appList != null) {
            for (ResolveInfo ri : appList) {
                nonOfferPackages.add(ri.activityInfo.applicationInfo.packageName);
            }
        }

        return nonOfferPackages;
    }

    /**
     * Lists every installed package and joins the names with commas, then Base64-encodes the
     * string. The order follows HashSet iteration, so it can differ between calls.
     */
    public static String getInstalledAppsParam() {
        Set<String> installedPackages = new HashSet<>();
        PackageManager pm = App.getInstance().getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo info : packages) {
            installedPackages.add(info.packageName);
        }

        // Set.toString gives "[a, b]"; stripping the brackets and spaces turns it into "a,b".
        String installedApps = installedPackages.toString()
                .replaceAll("\\[|\\]", "")
                .replaceAll(" ", "");

        return Utils.base64Encode(installedApps);
    }

    /**
     * Only the "installed_apps" key is removed; apply() writes the change asynchronously.
     */
    public static void clearInstalledAppsCache(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = "installed_apps";
        editor.remove(key);
        editor.apply();
    }

    /**
     * Feature 1 gives "AdBackend.getAd", 2 "getAllAd", 3 "offers" and 4 "affiliates". Any other
     * number leaves the bare "AdBackend." prefix.
     */
    private static String getEndpointTag(int feature) {
        String tag = "AdBackend.";
        switch (feature) {
            case 1:
                tag += "getAd";
                break;
            case 2:
                tag += "getAllAd";
                break;
            case 3:
                tag += "offers";
                break;
            case 4:
                tag += "affiliates";
                break;
            default:
        }

        return tag;
    }

    /**
     * Uses app-level auth and type-2 parameters. A failed request becomes NETWORK; an empty body
     * or the literal text "null" becomes EMPTY. Unparseable JSON or success=false becomes DATA,
     * and anything else wraps the AdsResponse.
     */
    public Result fetchAllAds() {
        Result res = Http.newRequest()
                .withAppAuth()
                .url(Link.getAdUrl)
                .params(buildAdParams(2))
                .tag(getEndpointTag(2))
                .execute();

        if (res.isSuccess()) {
            String json = (String) res.getData();

            // Checks for the literal word "null" because such a body parses to no object; it is
            // reported as EMPTY rather than DATA.
            if (json != null && !json.equalsIgnoreCase("null")) {
                AdsResponse adsResponse = null;
                try {
                    adsResponse = App.getGson().fromJson(json, AdsResponse.class);
                } catch (JsonSyntaxException ignore) {
                }

                // A JSON syntax error leaves adsResponse null, so it lands in the DATA branch.
                if (adsResponse != null && adsResponse.success) {
                    res = new Result(null, adsResponse);
                } else {
                    res = new Result(Error.DATA);
                }
            } else {
                res = new Result(Error.EMPTY);
            }

        } else {
            res = new Result(Error.NETWORK);
        }

        return res;
    }

    /**
     * Starts from the launchable package set and adds the app id of each sync row whose status is
     * 3, 4, 5, 6 or 7. The set removes duplicate ids before the list is comma-joined and
     * Base64-encoded.
     */
    private String getExcludedAppIds() {
        Set<String> excludedPackages = getLaunchablePackages();

        List<SyncTable> installedApps =
                Select.from(SyncTable.class)
                        .whereOr(Condition.prop("status").eq(6), Condition.prop("status").eq(4),
                                Condition.prop("status").eq(5), Condition.prop("status").eq(7),
                                Condition.prop("status").eq(3))
                        .list();

        if (installedApps != null) {
            for (SyncTable app : installedApps) {
                excludedPackages.add(app.getAppId());
            }
        }

        if (!Config.allowSelfPromotion) {
            // Keep this app itself out of the offered ads
            excludedPackages.add(Utils.getPackageName());
        }
        return Utils.base64Encode(TextUtils.join(",", excludedPackages));
    }

    /**
     * Type 1 requests one ad; types 2 and 3 request 24 and add prv=1, and any other type sends
     * neither. udid, adid and app are sent only when they are non-empty. Each call reruns the
     * package-manager and database queries through getExcludedAppIds.
     */
    private Map<String, String> buildAdParams(int type) {
        Map<String, String> params = new HashMap<>();
        params.put("v", "2");
        params.put("view", "json");
        params.put("app_type", Utils.getNetworkStatus());
        params.put("fkw", getExcludedAppIds());

        String udid = Utils.getAndroidId();
        String adid = Utils.getAdvertisingId();
        String app = Utils.getPackageName();

        if (udid != null && !udid.isEmpty()) {
            params.put("udid", udid);
        }
        if (adid != null && !adid.isEmpty()) {
            params.put("adid", adid);
        }
        if (app != null && !app.isEmpty()) {
            params.put("app", app);
        }

        if (type == 1) {
            params.put("ads", "1");
        } else if (type == 2 || type == 3) {
            params.put("prv", "1");
            params.put("ads", "24");
        }

        params.put("grp", "mc");

        if (ProfileBackend.hasDoubleBonus()) {
            params.put("dbc", "1");
        }

        return params;
    }

    /**
     * Returns OFFLINE without a request when there is no connection. With featureFlagTT set, it
     * fetches a fixed JSON URL with no auth or parameters; otherwise it uses user auth and type-3
     * parameters. Unlike fetchAllAds, a failed HTTP Result is returned unchanged rather than
     * replaced with NETWORK.
     */
    public Result fetchAds() {
        final String tag = getEndpointTag(3);
        Result res;
        if (!Utils.isNetworkConnected()) {
            res = new Result(Error.OFFLINE);
        } else {
            if (Config.featureFlagTT) {
                res = Http.newRequest()
                        .url("https://downloads.example/sample_ads"
                                + ".json?dl=1")
                        .tag(tag)
                        .execute();
            } else {
                res = Http.newRequest()
                        .withUserAuth()
                        .url(Link.getAdUrl)
                        .params(buildAdParams(3))
                        .tag(tag)
                        .execute();
            }

            if (res.isSuccess()) {
                String json = (String) res.getData();
                AdsResponse adsResponse = null;
                try {
                    adsResponse = App.getGson().fromJson(json, AdsResponse.class);
                } catch (JsonSyntaxException e) { /**/ }
                if (adsResponse != null) {
                    if (adsResponse.success) {
                        res = new Result(null, adsResponse);
                    } else if (adsResponse.message != null && !adsResponse.message.isEmpty()) {
                        res = new Result(Error.CUSTOM, adsResponse.message);
                    } else {
                        res = new Result(Error.DATA);
                    }
                } else {
                    res = new Result(Error.DATA);
                }
            }
        }

        return res;
    }

    /**
     * Sends no auth and no parameters. Any non-null parse counts as success, because there is no
     * success flag to check. A failed HTTP Result is passed back as it is.
     */
    public Result fetchAffiliates() {
        final String tag = getEndpointTag(4);
        Result res;
        String url = Link.affiliatesUrl;

        if (!Utils.isNetworkConnected()) {
            res = new Result(Error.OFFLINE);
        } else {
            res = Http.newRequest()
                    .url(url)
                    .tag(tag)
                    .execute();
            if (res.isSuccess()) {
                String json = (String) res.getData();
                AffiliatesResponse response = null;
                try {
                    response = App.getGson().fromJson(json, AffiliatesResponse.class);
                } catch (JsonSyntaxException ignore) {
                }
                if (response != null) {
                    res = new Result(null, response);
                } else {
                    res = new Result(Error.DATA);
                }
            }
        }

        return res;
    }
}
