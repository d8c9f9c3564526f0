/*
 * Holds the server endpoint URLs. Each one is chosen once, when the class loads, between a staging
 * host and a production host using Config.useStagingServer. Entries ending in "?" or "&" are
 * prefixes ready for query parameters; the others are complete paths or already carry fixed
 * parameters. getNoticeUrl is the only URL built per call.
 */
package torvito.backend;

import torvito.core.Config;
import torvito.util.Utils;

public class Link {
    /**
     * These are static finals, so the host choice is fixed at class initialisation and does not
     * follow later changes to the config flag.
     */
    public static final String offersRootUrl = Config.useStagingServer ? "https://www.staging.example/offers/?" : "https://www.offers.example/?";
    public static final String rewardsRootUrl = Config.useStagingServer ? "https://www.staging.example/rewards/?" : "https://app.rewards.example/?";
    /**
     * On staging, get-ad and profile go through the root path with an act parameter, so those
     * prefixes end in "&". Production uses a dedicated path ending in "?".
     */
    public static final String getAdUrl = Config.useStagingServer ? "https://www.staging.example/offers/?act=get_ad&" : "https://www.offers.example/get_ad/?";
    public static final String cashoutUrl = Config.useStagingServer ? "https://www.staging.example/rewards/cashout/?" : "https://app.rewards.example/cashout/?";
    public static final String offersProfileUrl = Config.useStagingServer ? "https://www.staging.example/offers/?act=profile&" : "https://www.offers.example/profile/?";
    public static final String rewardsProfileUrl = Config.useStagingServer ? "https://www.staging.example/rewards/profile/?" : "https://app.rewards.example/profile/?";
    public static final String wheelUrl = Config.useStagingServer ? "https://www.staging.example/rewards/wheel/" : "https://app.rewards.example/wheel/";
    public static final String profileChartUrl = Config.useStagingServer ? "https://www.staging.example/rewards/profile/?ty=chart" : "https://app.rewards.example/profile/?ty=chart";
    public static final String playUrl = Config.useStagingServer ? "https://www.staging.example/rewards/mooplay/" : "https://app.rewards.example/mooplay/";
    public static final String cashbackUrl = Config.useStagingServer ? "https://www.staging.example/rewards/cashback/" : "https://app.rewards.example/cashback/";
    public static final String tasksUrl = Config.useStagingServer ? "https://www.staging.example/rewards/tasks/?" : "https://app.rewards.example/tasks/?";
    public static final String taskUrl = Config.useStagingServer ? "https://www.staging.example/rewards/task/?" : "https://app.rewards.example/task/?";
    public static final String manageTaskUrl = Config.useStagingServer ? "https://www.staging.example/rewards/manage_task/?" : "https://app.rewards.example/manage_task/?";
    public static final String redeemDrawsUrl = Config.useStagingServer ? "https://www.staging.example/rewards/redeem_draws/?" : "https://app.rewards.example/redeem_draws/?";
    /**
     * This URL and the chart and affiliates URLs already carry their own query parameters and have
     * no trailing separator, so any added parameter needs a leading "&".
     */
    public static final String vipCashoutUrl = Config.useStagingServer ? "https://www.staging.example/rewards/cashout/?ty=moolocker&cty=moocash_vip&shw=options" : "https://app.rewards.example/cashout/?ty=moolocker&cty=moocash_vip&shw=options";
    public static final String codeUrl = Config.useStagingServer ? "https://www.staging.example/rewards/moocode/" : "https://app.rewards.example/moocode/";
    public static final String affiliatesUrl = Config.useStagingServer ? "https://www.staging.example/rewards/affiliates/?op=get_affiliates&view=json" : "https://app.rewards.example/affiliates/?op=get_affiliates&view=json";

    /**
     * Built at call time because the app version and package name come from Utils. The build flags
     * are checked in order and the first true one picks the app value. With no flag set, package p
     * and version v, the result is ".../notice/?app=p&ver=v".
     */
    public static String getNoticeUrl() {
        String url = Config.useStagingServer ? "https://www.staging.example/rewards/notice/?" : "https://app.rewards.example/notice/?";
        String version = "&ver=" + Utils.getAppVersion();
        if (Config.isAresBuild) url += "app=com.moo.cash.ares&rpi=" + Utils.getPackageName();
        else if (Config.isLockerBuild) url += "app=com.moolocker&rpi=" + Utils.getPackageName();
        else if (Config.isHydraBuild) url += "app=com.moo.cash.hydra&rpi=" + Utils.getPackageName();
        else url += "app=" + Utils.getPackageName();
        return url + version;
    }
}
