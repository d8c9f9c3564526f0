package torvito.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import torvito.activity.WebviewActivity;
import torvito.backend.InstalledBackend;
import torvito.backend.model.AdItem;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.torvito.TorvitoAdTrackingService;
import com.trialpay.android.Trialpay;

import java.util.Set;

/**
 * Opens offers and drives the ad SDKs: Facebook native ads, MoPub and Fyber rewarded videos, and
 * the Trialpay, Peanut Labs and Adscend offer walls.
 */
public class Ad {

    private static final String MOPUB_VIDEO_UNIT_ID = "YOUR_MOPUB_VIDEO_UNIT_ID";
    private static final String TRIALPAY_APP_KEY = "YOUR_TRIALPAY_APP_KEY";
    private static final String TRIALPAY_EVENT = "offerwall";
    private static final String PEANUTLABS_URL = "https://www.peanutlabs.example/userGreeting.php?userId=";
    private static final String ADSCEND_URL = "https://asmwall.example/adwall/publisher/YOUR_ADSCEND_PUB_ID/profile/YOUR_ADSCEND_WALL_ID?subid1=";
    /**
     * PassiveVideoActivity reads the Fyber video's ENGAGEMENT_STATUS under this request code.
     */
    public static final int FYBER_VIDEO_REQUEST = 1234;

    private static RewardedVideoAdListener rewardedVideoListener;
    private static Intent fyberVideo;

    /**
     * Marks the offer as clicked (status 1), which InstalledReceiver needs to report its install,
     * then opens its tracking link.
     */
    public static void handleAdClick(Activity activity, torvito.backend.model.Ad ad, String url, boolean fromOfferWall) {
        Logger.debug("Ad.handleAdClick app_id=" + ad.app_id + ", fromOfferWall=" + fromOfferWall);
        InstalledBackend.queueApp(activity, ad, 1);
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("webview.type.page", "offer.page");
        intent.putExtra("tracking_url", url);
        activity.startActivity(intent);
    }

    /**
     * Asks for one ad; the listener hears only of a load that gave one.
     */
    public static void loadNativeAds(Context context, final NativeAdsListener listener) {
        final NativeAdsManager adsManager = new NativeAdsManager(context, Config.fbNativeId, 1);
        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                NativeAd nativeAd = adsManager.nextNativeAd();
                if (nativeAd != null) {
                    listener.onNativeAdsLoaded(new NativeAd[]{nativeAd});
                }
            }

            @Override
            public void onAdError(AdError adError) {
                Logger.debug("Ad.loadNativeAds error:" + adError.getErrorMessage());
            }
        });
        adsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * Drops the rewarded video listener, so a video that loads or ends later reaches no screen.
     */
    public static void cancelPendingCallback() {
        rewardedVideoListener = null;
    }

    public static boolean hasRewardedVideo() {
        return fyberVideo != null || MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_UNIT_ID);
    }

    public static void showRewardedVideo(Activity activity) {
        if (fyberVideo != null) {
            activity.startActivityForResult(fyberVideo, FYBER_VIDEO_REQUEST);
            fyberVideo = null;
        } else {
            MoPubRewardedVideos.showRewardedVideo(MOPUB_VIDEO_UNIT_ID);
        }
    }

    /**
     * MoPub itself is set up by ProfileFragment. Only a completed video counts as watched.
     */
    public static void loadMopubRewardedVideo(Activity activity, AdItem adItem, RewardedVideoAdListener listener) {
        rewardedVideoListener = listener;
        MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoReady();
                }
            }

            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoFailed("MoPub load failed: " + errorCode, "mopubAd");
                }
            }

            @Override
            public void onRewardedVideoStarted(String adUnitId) {
            }

            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoFailed("MoPub playback failed: " + errorCode, "mopubAd");
                }
            }

            @Override
            public void onRewardedVideoClicked(String adUnitId) {
            }

            @Override
            public void onRewardedVideoClosed(String adUnitId) {
            }

            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoCompleted();
                }
            }
        });
        MoPubRewardedVideos.loadRewardedVideo(MOPUB_VIDEO_UNIT_ID);
    }

    /**
     * Needs Fyber started. How the video ends comes back to the activity's onActivityResult.
     */
    public static void requestFyberOffers(Activity activity, RewardedVideoAdListener listener) {
        rewardedVideoListener = listener;
        RewardedVideoRequester.create(new RequestCallback() {
            @Override
            public void onAdAvailable(Intent intent) {
                fyberVideo = intent;
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoReady();
                }
            }

            @Override
            public void onAdNotAvailable(AdFormat adFormat) {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoFailed("Fyber no video available", "fyberAd");
                }
            }

            @Override
            public void onRequestError(RequestError requestError) {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoFailed("Fyber request error: " + requestError.getDescription(), "fyberAd");
                }
            }
        }).request(activity);
    }

    public static void initTrialpay(Activity activity, String uid) {
        Trialpay.initApp(activity, TRIALPAY_APP_KEY, uid);
    }

    public static void fireTrialpayEvent() {
        Trialpay.fireEvent(TRIALPAY_EVENT);
    }

    public static void openPeanutLabs(Context context, String uid) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("webview.type.page", "peanutlabs_page");
        intent.putExtra("pl_url", PEANUTLABS_URL + uid);
        context.startActivity(intent);
    }

    public static void openAdscendOffers(Activity activity, String uid) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("webview.type.page", "other_page");
        intent.putExtra("other_url", ADSCEND_URL + uid);
        activity.startActivity(intent);
    }

    /**
     * Sends the install data through the referral tracking service when the server enabled it,
     * until the service has once reported success (ProfileFragment keeps RETRY_TRACKING).
     */
    public static void uploadInstallData(Context context, boolean referralEnabled) {
        if (referralEnabled && new SharedPreferencesUtil(context).getBoolean("RETRY_TRACKING", true)) {
            context.startService(new Intent(context, TorvitoAdTrackingService.class));
        }
    }

    public interface NativeAdsListener {
        void onNativeAdsLoaded(NativeAd[] nativeAds);
    }

    public interface RewardedVideoAdListener {
        void onRewardedVideoReady();

        void onRewardedVideoFailed(String errorMessage, String adName);

        void onRewardedVideoCompleted();
    }
}
