// Stand-in for the Fyber SDK's entry point. start() starts the mediation adapters the app carries,
// each with its settings below (the SDK would get them from its server), and reports the install
// through the app's InstallReporter. RewardedVideoRequester then asks a started adapter for videos.
package com.fyber;

import android.app.Activity;

import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.credentials.Credentials;
import com.fyber.exceptions.IdException;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.reporter.install.InstallReporter;
import com.fyber.utils.FyberLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fyber {
    public static final String VERSION = "8.0.0";
    private static final String TAG = "Fyber";

    // The SDK's own FyberAdapter and the classes annotated @AdapterDefinition, as the SDK would
    // find them; each annotated adapter gets the settings under its definition's name.
    private static final String[] ADAPTERS = {
            "com.fyber.mediation.fyber.FyberAdapter",
            "com.fyber.mediation.nativex.NativeXAdapter"
    };
    private static final Map<String, Map<String, Object>> ADAPTER_SETTINGS = new HashMap<>();

    static {
        Map<String, Object> nativeX = new HashMap<>();
        nativeX.put("FYBNativeXAppID", "100-local");
        nativeX.put("FYBNativeXRewardedVideoID", "1000");
        ADAPTER_SETTINGS.put("Nativex", nativeX);
    }

    private static final Configs configs = new Configs();
    private static boolean installReported;

    private final String appId;
    private final Activity activity;
    private String userId;
    private String securityToken;

    private Fyber(String appId, Activity activity) {
        this.appId = appId;
        this.activity = activity;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId, activity);
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public void start() {
        configs.credentials = new Credentials(appId, userId, securityToken);
        configs.adapters.clear();
        for (String className : ADAPTERS) {
            try {
                MediationAdapter adapter = (MediationAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
                AdapterDefinition definition = adapter.getClass().getAnnotation(AdapterDefinition.class);
                Map<String, Object> settings = definition != null ? ADAPTER_SETTINGS.get(definition.name()) : null;
                if (adapter.startAdapter(activity, settings != null ? settings : Collections.<String, Object>emptyMap())) {
                    configs.adapters.add(adapter);
                } else {
                    FyberLogger.warn(TAG, adapter.getName() + " adapter did not start");
                }
            } catch (ReflectiveOperationException e) {
                FyberLogger.logException(TAG, "Cannot load adapter " + className, e);
            }
        }
        if (!installReported) {
            try {
                installReported = InstallReporter.create(appId).startReporting(activity);
            } catch (IdException e) {
                FyberLogger.error(TAG, e.getMessage());
            }
        }
    }

    public static Configs getConfigs() {
        return configs;
    }

    public static final class Configs {
        private Credentials credentials;
        private final List<MediationAdapter> adapters = new ArrayList<>();

        public Credentials getCredentials() {
            return credentials;
        }

        /**
         * The video adapter of the first started adapter that has one, or null.
         */
        public RewardedVideoMediationAdapter<? extends MediationAdapter> getRewardedVideoAdapter() {
            for (MediationAdapter adapter : adapters) {
                if (adapter.getVideoMediationAdapter() != null) {
                    return adapter.getVideoMediationAdapter();
                }
            }
            return null;
        }
    }
}
