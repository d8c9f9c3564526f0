package moo.locker.backend;

import moo.locker.core.AppCore;
import moo.locker.util.AppUtils;

/**
 * Every flag and URL is computed once at class initialisation from the current package. Changing
 * useStagingServer later does not change the final URLs.
 */
public class BackendConfig {
    public static boolean useStagingServer = AppCore.isStaging;

    public static final boolean isThor = AppUtils.getCurrentPackage().equals("com.moo.cash.thor");
    public static final boolean isPartnerApp = AppUtils.getCurrentPackage().equals("com.jazz.myapp");
    public static final boolean isLazyJoy = AppUtils.getCurrentPackage().equals("com.lazy.joy");
    public static final boolean isJoyZeus = AppUtils.getCurrentPackage().equals("com.moo.joy.zeus");
    public static final boolean isBucks = AppUtils.getCurrentPackage().equals("com.moo.bucks");
    /**
     * Any of four packages counts as Hydra.
     */
    public static final boolean isHydra = AppUtils.getCurrentPackage().equals("com.moo.fame")
            || AppUtils.getCurrentPackage().equals("com.moo.prepaid")
            || AppUtils.getCurrentPackage().equals("com.moo.btc") || AppUtils.getCurrentPackage().equals("com.moo.gamer");

    public static final boolean isJoyGroup = isJoyZeus || isLazyJoy;
    public static final boolean isCashGroup = isThor || isPartnerApp;

    public static final String adNetworkUrl = useStagingServer ? "https://www.dev.example/adnet/?" : "https://www.adnet.example/?";
    public static final String rewardsUrl = useStagingServer ? "https://www.dev.example/rewards/?" : "https://app.rewards.example/?";
    public static final String getAdUrl = useStagingServer ? "https://www.dev.example/adnet/?act=get_ad&" : "https://www.adnet.example/get_ad/?";
    public static final String lockscreenSearchUrl = useStagingServer ? "https://www.dev.example/rewards/lockscreen_search/?" : "https://app.rewards.example/lockscreen_search/?";
    public static final String profileUrl = useStagingServer ? "https://www.dev.example/adnet/?act=profile&" : "https://www.adnet.example/profile/?";
    /**
     * Static fields initialise in textual order, so this must stay below the flags it reads. Above
     * them, every flag would still read false.
     */
    public static final String noticeUrl = buildNoticeUrl();

    /**
     * The cash group gets 0 before any other check. Otherwise the joy group gets 100, Bucks 200,
     * and everything else 0.
     */
    public static int getReceiverDelay(){
        int delay = 0;
        if(!isCashGroup){
            if(isJoyGroup) delay=100;
            else if(isBucks) delay=200;
        }
        return delay;
    }

    /**
     * Some packages report another app id and pass their own package as rpi. Example: com.lazy.joy
     * gives "app=com.moo.joy.ares&rpi=com.lazy.joy&ver=" plus the version.
     */
    public static String buildNoticeUrl() {
        String baseUrl = useStagingServer ? "https://www.dev.example/rewards/notice/?" : "https://app.rewards.example/notice/?";
        String app = "";
        if(isLazyJoy)
            app="app=com.moo.joy.ares&rpi="+AppUtils.getCurrentPackage();
        else if(isPartnerApp)
            app="app=com.moo.cash.ares&rpi="+AppUtils.getCurrentPackage();
        else if(isThor)
            app="app=com.moolocker&rpi="+AppUtils.getCurrentPackage();
        else if(isJoyZeus)
            app="app=com.moo.joy&rpi="+AppUtils.getCurrentPackage();
        else if(isHydra)
            app="app=com.moo.cash.hydra&rpi="+AppUtils.getCurrentPackage();
        else
            app="app="+AppUtils.getCurrentPackage();
        return baseUrl+app+"&ver="+AppUtils.getAppVersion();
    }

}
