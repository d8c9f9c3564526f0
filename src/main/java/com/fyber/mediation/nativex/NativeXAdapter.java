/*
 * Starts the NativeX SDK as a mediation network that offers only rewarded video. startAdapter
 * reads one combined credentials string from the config and parses it into an app id, an app key
 * and an optional application id. It checks these and the API level, then initialises the SDK on
 * the UI thread and builds the rewarded video adapter. The parsed credentials are kept in fields
 * that initSdk reads later. The activity is held weakly so that the adapter does not keep it
 * alive.
 */
package com.fyber.mediation.nativex;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.utils.FyberLogger;
import com.nativex.msdk.NativeXSDK;
import com.nativex.msdk.out.NativeXSDKFactory;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@AdapterDefinition(
        name = "Nativex",
        version = NativeXAdapter.ADAPTER_VERSION,
        sdkFeatures = {"banners", "blended"},
        apiVersion = 5
)
public class NativeXAdapter extends MediationAdapter {

    final static String ADAPTER_VERSION = "8.1.22-r1";
    private WeakReference<Activity> activityRef;
    private NativeXRewardVideoAdapter rewardVideo;
    boolean ready = false;
    private String appId;
    private String appKey;
    private String applicationId;


    @Override
    public boolean startAdapter(Activity activity, Map<String, Object> configParams) {
        try {
            // A value such as "123-abc" or "123-abc-x.y" carries all the credentials. A missing,
            // empty or malformed value leaves the fields as they were, and the empty checks below
            // then stop the start.
            String nativeXAppData = MediationAdapter.getConfigValue(configParams, "FYBNativeXAppID", String.class);
            parseAppCredentials(nativeXAppData);

            activityRef = new WeakReference<Activity>(activity);

            ready = false;

            if (com.fyber.utils.StringUtils.isNullOrEmpty(appId)) {
                FyberLogger.error("NativeXFyberAdapter", "You need to provide the parameter: 'FYBNativeXAppID . NativeX Adapter won’t start");
                return false;
            }

            if (com.fyber.utils.StringUtils.isNullOrEmpty(appKey)) {
                FyberLogger.error("NativeXFyberAdapter", "You need to provide the parameter: 'FYBNativeXAppKEY . NativeX Adapter won’t start");
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                FyberLogger.error("NativeXFyberAdapter", "NativeX is not supported for devices lower than API 11");
                return false;
            }

            // runOnUiThread runs initSdk at once when called on the UI thread and otherwise queues
            // it, so initialisation may happen after the reward video adapter below has been
            // built.
            activity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            NativeXAdapter.this.initSdk();
                        }
                    }
            );

            rewardVideo = new NativeXRewardVideoAdapter(this, activity, configParams, getUserId());

        } catch (Exception e) {
            FyberLogger.logException("NativeXFyberAdapter", "Caught unhandled exception", e);
            return false;
        }
        return true;
    }

    private void initSdk() {
        NativeXSDK nativeXSDK = NativeXSDKFactory.getNativeXSDK();
        // The credentials are checked again here because this runs later on the UI thread. The
        // application id is added under "applicationID" only when one was parsed.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
            Map<String, String> params = nativeXSDK.getMVConfigurationMap(appId, appKey);
            if (!TextUtils.isEmpty(applicationId)) params.put("applicationID", applicationId);
            nativeXSDK.init(params, activityRef.get().getApplication());
        } else {
            FyberLogger.error("NativeXFyberAdapter", "APPID OR APPKEY IS NULL");
        }

    }


    @Override
    public String getName() {
        return "Nativex";
    }

    @Override
    public String getVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public RewardedVideoMediationAdapter<? extends MediationAdapter> getVideoMediationAdapter() {
        // Null until a startAdapter call has passed every check and reached the constructor below.
        return rewardVideo;
    }

    @Override
    public InterstitialMediationAdapter<? extends MediationAdapter> getInterstitialMediationAdapter() {
        return null;
    }

    @Override
    public BannerMediationAdapter<? extends MediationAdapter> getBannerMediationAdapter() {
        return null;
    }

    private void parseAppCredentials(String str) {
        if (TextUtils.isEmpty(str))
            return;

        try {
            // Requires at least three digits, a dash and at least three letters or digits,
            // optionally followed by a dash and letters, digits or dots. Because no part may hold
            // a dash, the split below yields two or three pieces.
            Pattern NativeXNameRegex = Pattern.compile("^[0-9]{3,}-[a-zA-Z0-9]{3,}(|-[a-zA-Z0-9\\.]+)$");
            Matcher matcher = NativeXNameRegex.matcher(str);
            if (!matcher.matches()) {
                Log.e("", "The server parameter is error ");
                return;
            }

            // For example, "123-abc-x.y" gives appId "123", appKey "abc" and applicationId "x.y".
            // With only two pieces, applicationId keeps its previous value.
            String[] appStrs = str.split("-");
            if (appStrs != null && appStrs.length > 0) {
                appId = appStrs[0];
                if (appStrs.length > 1) {
                    appKey = appStrs[1];

                    if (appStrs.length > 2) {
                        applicationId = appStrs[2];
                    }
                }
            }
        } catch (Exception e) {
            FyberLogger.error("NativeXFyberAdapter", "String params parse failed");
        }
    }
}
