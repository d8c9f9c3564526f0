package moo.locker.backend;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import moo.locker.backend.model.AdsResponse;
import moo.locker.core.ApiClient;
import moo.locker.core.AppCore;
import moo.locker.core.Error;
import moo.locker.core.Result;
import moo.locker.util.AppUtils;

/**
 * Result outcomes: OFFLINE with no network and NETWORK on request failure. EMPTY is a body of
 * literal "null" in any case. DATA is unparseable JSON or success false.
 */
public class AdBackend {
    public Result fetchAds() {
        Result result;

        if(!AppUtils.isNetworkConnected())
            result = new Result(Error.OFFLINE);
        else {
            // Always action 1, asking for a single ad.
            result = ApiClient.getInstance().url(BackendConfig.getAdUrl)
                    .params(buildParams(1))
                    .tag(actionName(1))
                    .execute();
            if(result.isSuccess()) {
                String rsp = (String) result.getData();
                if(!rsp.equalsIgnoreCase("null")) {
                    AdsResponse adsResponse = null;
                    try {
                        adsResponse = AppCore.getJsonParser().fromJson(rsp, AdsResponse.class);
                    } catch(JsonSyntaxException ignored) { }

                    if(adsResponse == null || !adsResponse.success)
                        result = new Result(Error.DATA);
                    else
                        result = new Result(null, adsResponse);
                }
                else
                    result = new Result(Error.EMPTY);
            }
            else
                result = new Result(Error.NETWORK);
        }
        return result;
    }

    // Action 1: single ad, 2: all ads, 3: offers
    private static String actionName(int action) {
        String name = "AdBackend.";
        switch (action) {
            case 1:
                name += "getAd";
                break;

            case 2:
                name += "getAllAd";
                break;

            case 3:
                name += "offers";
                break;
        }
        return name;
    }

    private Map<String, String> buildParams(int action) {
        Map<String, String> params = new HashMap<>();

        params.put("v", "2");
        params.put("view", "json");
        params.put("app_type", AppUtils.getSecurityStatus());
        params.put("fkw", getInstalledPackageKeywords());

        String androidId = AppUtils.getAndroidId();
        String adId = AppUtils.getAdvertisingId();
        String packageName = AppUtils.getPackageName(AppCore.getContext());

        // Optional ids are added only when non-empty, so the server sees a missing key rather than
        // an empty value.
        if(androidId != null && !androidId.isEmpty())
            params.put("udid", androidId);

        if(adId != null && !adId.isEmpty())
            params.put("adid", adId);

        if(packageName != null && !packageName.isEmpty())
            params.put("app", packageName);

        if(action == 1)
            params.put("ads", "1");
        else if(action == 2 || action == 3) {
            params.put("prv", "1");
            params.put("ads", "24");
        }

        params.put("grp", "mc");

        return params;
    }

    // Comma-separated, encoded list of packages that have a main activity
    private static synchronized String getInstalledPackageKeywords() {
        Set<String> packageNames = new HashSet<>();
        Set<String> fingerprintedPackages = new HashSet<>();

        PackageManager packageManager = AppCore.getContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

        List<ResolveInfo> pkgAppsList = null;
        // A package manager failure leaves the list null, so an empty string is encoded.
        try {
            pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
        } catch (RuntimeException ignored) {
        }

        if (pkgAppsList != null) {
            for (ResolveInfo info : pkgAppsList) {
                // The set removes duplicates when one package has several main activities. The
                // joined order follows HashSet iteration, e.g. "a,b" in no fixed order.
                fingerprintedPackages.add(info.activityInfo.applicationInfo.packageName);
            }
        }

        packageNames.addAll(fingerprintedPackages);
        return AppUtils.base64Encode(TextUtils.join(",", packageNames));
    }
}
