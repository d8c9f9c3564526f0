/*
 * Plays rewarded video ads one after another. onCreate starts whichever of MoPub and Fyber the
 * cached notice enables and lists each in loadedAdNetworks, then startAdLoading requests a video
 * from a listed network, MoPub first. The first ready video plays at once, and after each
 * completion the next is requested and timeoutTask shows it passive_video_interval seconds later.
 * A failing network is dropped and the rest retried; when none remain, or the viedo_watched_left
 * count reaches zero, a dialog closes the screen. Completions also push back a ResetVideoReceiver
 * alarm, and a Facebook native ad fills a banner on each resume.
 */
package torvito.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Ad;
import torvito.core.Analytics;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.receiver.ResetVideoReceiver;
import torvito.util.SharedPreferencesUtil;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.fyber.Fyber;
import com.moolocker.R;
import com.mopub.common.MoPub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import moo.locker.util.AppResources;

public class PassiveVideoActivity extends Activity implements View.OnClickListener, Ad.NativeAdsListener, Ad.RewardedVideoAdListener {

    /**
     * 60 * 60 * 24 = 86400 seconds, a 24-hour delay used by both reset alarms.
     */
    public static int resetIntervalSeconds = 60 * 60 * 24;

    private View container;
    private Button stopButton;
    private NoticeResponse notice;
    private SharedPreferencesUtil prefs;
    private AlarmManager alarmManager;
    private PendingIntent resetIntent;
    private AlertDialog errorDialog;
    private boolean firstLaunch;
    private PendingIntent resetIntentNotified;
    /**
     * True only until the first ready callback; later videos are shown by timeoutTask rather than
     * by onRewardedVideoReady.
     */
    private boolean awaitingReward = true;
    private TextView titleText;
    private String[] tips;
    private boolean finished;
    private ProfileResponse profile;
    private ImageView icon;
    private TextView adTitle;
    private TextView adSubtitle;
    private Button cta;
    private View nativeAdView;
    private RelativeLayout adChoicesContainer;
    private ArrayList<String> loadedAdNetworks = new ArrayList<>();
    private int pendingAdIndex = 0;
    /**
     * Defaults to 10 s and is replaced in startAdLoading by the notice's passive_video_interval
     * converted to milliseconds.
     */
    private int retryIntervalMs = 10 * 1000;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackScreen("PassiveVideoActivity");
        setContentView(R.layout.activity_passive_video);
        getWindow().setBackgroundDrawable(null);
        AppResources.init(getApplicationContext());
        tips = new String[]{
                AppResources.getString(R.string.video_tips_1),
                AppResources.getString(R.string.video_tips_2),
                AppResources.getString(R.string.video_tips_3)};
        container = findViewById(R.id.container);
        stopButton = (Button) findViewById(R.id.stop_button);
        titleText = (TextView) findViewById(R.id.title_text);
        icon = (ImageView) findViewById(R.id.icon);
        adTitle = (TextView) findViewById(R.id.title);
        adSubtitle = (TextView) findViewById(R.id.subtitle);
        cta = (Button) findViewById(R.id.cta);
        adChoicesContainer = (RelativeLayout) findViewById(R.id.adchoices);
        nativeAdView = findViewById(R.id.fb_native_ad);
        nativeAdView.setBackgroundColor(AppResources.getColor(R.color.white));
        notice = NoticeBackend.getCachedUpdate();
        profile = ProfileBackend.loadProfile();
        prefs = new SharedPreferencesUtil(this);

        if (savedInstanceState == null) {
            firstLaunch = true;
        }
        // A network is initialized and listed only when both the profile and notice are loaded and
        // the notice enables it; Fyber also takes the profile's uid as its user id.
        if (profile != null && notice != null && notice.mopub_video != null
                && notice.mopub_video.enable) {
            MoPub.onCreate(PassiveVideoActivity.this);
            loadedAdNetworks.add("mopubAd");
        }
        if (profile != null && notice != null && notice.fyber_video != null
                && notice.fyber_video.enable) {
            Logger.debug("start initialize fyber");
            Fyber.with(Config.fyberAppId, PassiveVideoActivity.this)
                    .withUserId(String.valueOf(profile.profile.uid))
                    .withSecurityToken(Config.fyberSecurityToken).start();
            loadedAdNetworks.add("fyberAd");
        }
        startAdLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Maps the Fyber ENGAGEMENT_STATUS string to 0 for finished, 1 for aborted and 2 for
        // error; any other value leaves -1 and nothing happens. Only a RESULT_OK result for the
        // Fyber request code is handled.
        int status = -1;
        if (resultCode == RESULT_OK && requestCode == Ad.FYBER_VIDEO_REQUEST) {
            String statusValue = data.getStringExtra("ENGAGEMENT_STATUS");
            switch (statusValue) {
                case "CLOSE_FINISHED":
                    status = 0;
                    break;
                case "CLOSE_ABORTED":
                    status = 1;
                    break;
                case "ERROR":
                    status = 2;
                    break;
            }
            switch (status) {
                case 0:
                    Logger.info("Fyber The video ad was dismissed because the user completed it");
                    // A finished Fyber video takes the same completion path as a MoPub one.
                    onRewardedVideoCompleted();
                    break;
                case 1:
                    // Passing "fyberAd" removes Fyber from loadedAdNetworks, so the retry moves on
                    // to whatever networks remain.
                    onRewardedVideoFailed("Fyber The video ad was dismissed because the user explicitly closed it", "fyberAd");
                    Logger.info("Fyber The video ad was dismissed because the user explicitly closed it");
                    Analytics.trackExceptionEvent("Rewarded Video", "fyber_error", "REQUEST_STATUS_PARAMETER_ABORTED_VALUE");
                    break;
                case 2:
                    onRewardedVideoFailed("Fyber The video ad was dismissed error during playing", "fyberAd");
                    Logger.info("Fyber The video ad was dismissed error during playing");
                    Analytics.trackExceptionEvent("Rewarded Video", "fyber_error", "REQUEST_STATUS_PARAMETER_ABORTED_VALUE");
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each activity lifecycle callback forwards to the matching MoPub method, which MoPub's
        // rewarded video relies on.
        MoPub.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MoPub.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        stopButton.setOnClickListener(this);
        // Native ads are requested on every resume; the result arrives in onNativeAdsLoaded, which
        // replaces the previous ad.
        Ad.loadNativeAds(getApplicationContext(), this);
        if (titleText != null && tips.length > 0) {
            titleText.setText(tips[new Random().nextInt(tips.length)]);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
        stopButton.setOnClickListener(null);
        if (handler != null) {
            // Pausing cancels the pending next-video task, and onResume does not post it again.
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MoPub.onBackPressed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MoPub.onDestroy(this);
        Ad.cancelPendingCallback();
        // Makes timeoutTask do nothing if it still runs after destruction.
        finished = true;
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * With passive_video_interval 30 the retry interval becomes 30000 ms. When notice is null
     * nothing is requested and no dialog appears.
     */
    private void startAdLoading() {
        boolean success = false;
        if (notice != null) {
            retryIntervalMs = notice.passive_video_interval * 1000;
            // The cap applies only when video is enabled with a positive limit; the stored count
            // defaults to the full limit the first time it is read.
            if (notice.video.enable && notice.video.limit > 0) {
                int videoLeft = prefs.getInt("viedo_watched_left", notice.video.limit);
                Logger.debug("video_watched_left:" + videoLeft);
                if (videoLeft <= 0) {
                    // With a limit of 5, five started videos bring the count to 0, so the next
                    // load schedules the reset alarm and ends with the no-video dialog instead of
                    // a request.
                    scheduleVideoReset();
                    showNoVideoDialog();
                    return;
                }
            }

            // MoPub is chosen whenever it is enabled and still listed; Fyber is tried only once
            // MoPub is disabled or has been removed after a failure.
            if (notice.mopub_video != null && notice.mopub_video.enable && loadedAdNetworks.contains("mopubAd")) {
                success = true;
                Logger.debug("init mopub video");
                Ad.loadMopubRewardedVideo(PassiveVideoActivity.this, notice.mopub_video, PassiveVideoActivity.this);
            } else if (notice.fyber_video != null && notice.fyber_video.enable && loadedAdNetworks.contains("fyberAd")) {
                success = true;
                Logger.debug("init fyber video");
                Ad.requestFyberOffers(PassiveVideoActivity.this, PassiveVideoActivity.this);
            }
            if (!success) {
                showNoVideoDialog();
            }
        }
    }

    private void scheduleVideoReset() {
        Intent intent = new Intent(PassiveVideoActivity.this, ResetVideoReceiver.class);
        intent.putExtra("video_notified", false);
        resetIntent = PendingIntent.getBroadcast(PassiveVideoActivity.this, 333333, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // 0 means no reset time is stored, so the alarm is set only once until something clears
        // the preference.
        if (prefs.getInt("video_set_reset_time", 0) == 0) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.SECOND, resetIntervalSeconds);
            // Stored in seconds so it fits an int: if now is T seconds, T + 86400 is saved.
            Long resetTimeSeconds = cal.getTimeInMillis() / 1000;
            prefs.putInt("video_set_reset_time", resetTimeSeconds.intValue());
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), resetIntent);
            Logger.debug("ResetVideo:active:" + cal.getTimeInMillis());
        }
    }

    private void scheduleResetNotification() {
        // Uses the same receiver and request code 333333 as scheduleVideoReset, and extras don't
        // count when PendingIntents are matched, so FLAG_CANCEL_CURRENT and AlarmManager.set
        // replace the earlier alarm; each completion moves the reset to 24 hours from now with
        // video_notified true.
        Intent intent = new Intent(PassiveVideoActivity.this, ResetVideoReceiver.class);
        intent.putExtra("video_notified", true);
        resetIntentNotified = PendingIntent.getBroadcast(PassiveVideoActivity.this, 333333, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, resetIntervalSeconds);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), resetIntentNotified);
    }

    private void showRewardedVideo() {
        if (Ad.hasRewardedVideo()) {
            if (prefs == null) {
                prefs = new SharedPreferencesUtil(this);
            }
            // The view is counted when it starts, not when it finishes, so a closed or failed
            // video still uses one. notice is non-null here because videos are only requested when
            // it is loaded.
            int videoLeft = prefs.getInt("viedo_watched_left", notice.video.limit);
            prefs.putInt("viedo_watched_left", videoLeft - 1);
            Ad.showRewardedVideo(this);
        } else {
            showNoVideoDialog();
        }
    }

    private void showNoVideoDialog() {
        if (!isFinishing()) {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            // A new dialog is built only if none exists or the last one is no longer showing, so
            // repeated failures don't stack dialogs.
            if (errorDialog == null || (!errorDialog.isShowing() && !isFinishing())) {
                // Not cancelable, so the only way out is OK, which finishes the activity.
                errorDialog = new AlertDialog.Builder(new ContextThemeWrapper(PassiveVideoActivity.this, R.style.AlertDialog))
                        .setCancelable(false)
                        .setMessage(R.string.no_video_retry)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stop_button:
                finish();
                break;
        }
    }

    @Override
    public void onRewardedVideoReady() {
        Logger.debug("PassiveVideo:onRewardedVideoAdSuccess:");
        // Later ready callbacks, from the load started in onRewardedVideoCompleted, leave the
        // video waiting for timeoutTask.
        if (awaitingReward) {
            awaitingReward = false;
            showRewardedVideo();
        }
    }

    @Override
    public void onRewardedVideoFailed(String errorMessage, String adName) {
        Logger.debug(loadedAdNetworks.isEmpty() + ":isEmpty:PassiveVideo:onRewardedVideoAdError:" +
                errorMessage);
        Logger.debug("isEmpty:" + loadedAdNetworks.isEmpty() + ", ad error::" + adName);
        // With [mopubAd, fyberAd], a MoPub failure leaves [fyberAd] and startAdLoading requests
        // Fyber; if Fyber then fails the list is empty and both branches end in the no-video
        // dialog, since startAdLoading finds no listed network.
        loadedAdNetworks.remove(adName);
        if (!Ad.hasRewardedVideo() && loadedAdNetworks.isEmpty()) {
            showNoVideoDialog();
        } else {
            // Retry with other loaded ad network.
            startAdLoading();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        Logger.debug("PassiveVideo:onRewardedVideoAdReceiveCoin:");
        // The next video is requested right away so it can be ready when timeoutTask fires.
        startAdLoading();
        scheduleResetNotification();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside runOnUiThread so the handler runs on the main thread. With an
                // interval of 30 s, the next video is shown 30 s after this one completes, or the
                // no-video dialog if none is ready by then.
                handler = new Handler();
                handler.postDelayed(timeoutTask, retryIntervalMs);
            }
        });
    }

    @Override
    public void onNativeAdsLoaded(NativeAd[] nativeAds) {
        // Only the first ad is used; the array must hold at least one.
        NativeAd nativeAd = nativeAds[0];
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), icon);
        adTitle.setText(nativeAd.getAdTitle());
        adSubtitle.setText(nativeAd.getAdSubtitle());
        cta.setText(nativeAd.getAdCallToAction());
        // Only the call-to-action button is registered for interaction with the ad.
        nativeAd.registerViewForInteraction(cta);
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        // Cleared first because each resume loads a new ad, which would otherwise add another
        // AdChoices view.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adChoicesView);
        nativeAdView.setVisibility(View.VISIBLE);
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Checked because the task may still be queued on a handler after onDestroy.
            if (!finished) {
                showRewardedVideo();
            }
        }
    };
}
