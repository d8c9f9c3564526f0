package moo.locker.backend;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import moo.locker.backend.model.Ad;
import moo.locker.backend.model.Response;
import moo.locker.core.ApiClient;
import moo.locker.core.AppCore;
import moo.locker.core.Error;
import moo.locker.core.Result;
import moo.locker.util.AppUtils;

public class InstalledBackend {
    /**
     * "sid" comes from the tracking link's query. Without a link the key is absent, and
     * buildParams later puts a null value for it.
     */
    private static Bundle buildBundle(Ad ad, int eventTime) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("aid", ad.ad_id);

        if (ad.tracking_link != null) {
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(ad.tracking_link);
            eventBundle.putString("sid", urlQuerySanitizer.getValue("sid"));
        }

        eventBundle.putString("pt", ad.campaign_name);
        eventBundle.putString("dt", String.valueOf(eventTime));

        String countryCode = AppUtils.getCountryCode();
        if (countryCode == null)
            countryCode = "-";
        eventBundle.putString("ct", countryCode);

        return eventBundle;
    }

    /**
     * Unlike fetchAds, a failed request result is returned unchanged. A non-empty server message
     * on failure becomes Error.CUSTOM.
     */
    public Result postAdEvent(Ad ad, int eventTime) {
        Result result;

        if (!AppUtils.isNetworkConnected())
            result = new Result(Error.OFFLINE);
        else {
            // Always action 6, the ad-skip event.
            result = ApiClient.getInstance().url(BackendConfig.profileUrl)
                    .params(buildParams(6, buildBundle(ad, eventTime)))
                    .tag(actionName(6))
                    .execute();
            if (result.isSuccess()) {
                String responseString = (String) result.getData();
                Response response = null;
                try {
                    response = AppCore.getJsonParser().fromJson(responseString, Response.class);
                } catch (JsonSyntaxException ignored) {
                }

                if (response == null)
                    result = new Result(Error.DATA);
                else {
                    if (response.success) {
                        result = new Result(null, response);
                    } else {
                        if (response.message != null && !response.message.isEmpty())
                            result = new Result(Error.CUSTOM, response.message);
                        else
                            result = new Result(Error.DATA);
                    }
                }
            }
        }
        return result;
    }

    // Action 6: ad skipped
    private static String actionName(int action) {
        String name = "InstalledBackend.";

        switch (action) {
            case 6:
                name += "skip";
                break;
        }

        return name;
    }

    // Action 3: new install data, 6: ad skipped, 7: ad opened
    private static Map<String, String> buildParams(int action, Bundle adData) {
        Map<String, String> params = new HashMap<>();

        params.put("view", "json");
        params.put("did", AppUtils.getAndroidId());

        if (action == 3 || action == 6 || action == 7) {
            // Action 3 maps to post_new_install_data and 7 to open_ad; 6 falls through to skip_ad.
            params.put("op", action == 3 ? "post_new_install_data" : action == 7 ? "open_ad" : "skip_ad");
            params.put("aid", adData.getString("aid"));
            params.put("sid", adData.getString("sid"));
            params.put("pt", adData.getString("pt"));
            params.put("dt", adData.getString("dt"));
            params.put("ct", adData.getString("ct"));
            params.put("ln", AppUtils.getLanguageCode());
            params.put("app_type", AppUtils.getSecurityStatus());
            params.put("pm", AppUtils.getDeviceModel());
        }

        // Sent for every action.
        params.put("app", AppUtils.getPackageName(AppCore.getContext()));
        return params;
    }
}
