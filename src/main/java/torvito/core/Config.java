package torvito.core;

/**
 * Build and debug switches. Every value here is the one the plain, non-debug app runs with; the
 * debug panels change some of them at run time.
 */
public class Config {
    // Server and build variant
    public static boolean useStagingServer = false;
    public static boolean isAresBuild = false;
    public static boolean isLockerBuild = false;
    public static boolean isHydraBuild = false;
    public static boolean isVariantApp = false;
    public static boolean isMoojoy = false;
    public static boolean isUploadhubDomain = false;
    public static boolean useAlternateDomain = false;

    // Debugging
    public static boolean debug = false;
    public static boolean debugEnabled = false;
    public static boolean debugMode = false;
    public static boolean redeemDebug = false;
    public static boolean inviteDebug = false;
    public static boolean sendDebugFlag = false;
    public static boolean demoQuest = false;
    public static boolean sampleHistory = false;
    public static boolean featureFlagTT = false;
    public static String androidId = null;
    public static String fbIdOverride = null;
    public static String fbEmailOverride = null;
    public static String dbm = "";
    public static String dbmKeyTorvito = "";
    public static String dbmKeyGetmoocash = "";
    public static String dbmKeyUploadhub = "";

    // Behaviour
    public static boolean allowSelfPromotion = false;
    public static boolean isRatingDisabled = false;
    public static boolean locationCheckDisabled = false;
    public static boolean inviteOnWelcomePage = true;
    public static boolean allowIntercom = false;
    public static boolean phoneEnabled = false;
    public static boolean doubleCoin = false;

    // Overrides shown and switched in DebugDialog; off means the server's notice decides
    public static boolean torvitoEnabled = false;
    public static boolean facebookEnabled = false;
    public static boolean facebookNoCoinEnabled = false;
    public static boolean videoEnabled = false;
    public static boolean updateEnabled = false;
    public static boolean migrateEnabled = false;
    public static boolean forceMigrateEnabled = false;
    public static boolean forceEnabled = false;
    public static boolean inStoreEnabled = false;
    public static boolean redeemEnabled = false;
    public static boolean retentionEnabled = false;
    public static boolean cashbackEnabled = false;
    public static boolean sampleEnabled = false;
    public static boolean dailyClaimEnabled = false;
    public static boolean webviewClickEnabled = false;
    public static boolean lockscreenPriorityEnabled = false;
    public static boolean trialpayEnabled = false;
    public static boolean peanutlabEnabled = false;
    public static boolean enableCashback = false;
    public static boolean isStaff = false;
    public static boolean enableGig = false;
    public static boolean enableInvite = false;
    public static boolean mopubEnabled = false;
    public static boolean fyberEnabled = false;
    public static boolean adcolonyEnabled = false;
    public static boolean shutdownEnabled = false;
    public static boolean enableSearchRedirect = false;
    public static boolean isPolice = false;
    public static boolean noticeControlEnabled = false;
    public static boolean autoDownloadEnabled = false;
    public static boolean doubleCoinEnabled = false;
    public static boolean enableAdscendmedia = false;
    public static boolean gigsTaskEnabled = false;
    public static boolean moocodeEnabled = false;
    public static boolean appUsageEnabled = false;
    public static boolean questEnabled = false;

    // Ids
    public static String mainAnalyticsId = "YOUR_MAIN_ANALYTICS_ID";
    public static String subAnalyticsId = "YOUR_SUB_ANALYTICS_ID";
    public static String analyticsTrackingId = mainAnalyticsId;
    public static String facebookAdsAppId = "YOUR_FACEBOOK_ADS_APP_ID";
    public static String fbNativeId = "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";
    public static String fyberAppId = "YOUR_FYBER_APP_ID";
    public static String fyberSecurityToken = "YOUR_FYBER_SECURITY_TOKEN";

    public static String getSubAnalyticsPrefix() {
        return "";
    }

    public static String getFbAnalyticsId() {
        return "YOUR_FACEBOOK_APP_ID";
    }
}
