/*
 * Lock-screen view that shows the date, battery level and weather, animates unlock hints, and
 * fills one ad card from a priority chain of two ad sources, with a share card as the last resort.
 * setUp inflates the layout, wires touch handling, and then either fetches the notice through
 * TaskRunner or uses the cached one. The notice sets the source priorities, may trigger update or
 * shutdown dialogs, and then loadNextAd walks adSourceIndex until a source answers. Answers arrive
 * through onBackgroundTaskCompleted, onAdsReady or onAdsFailed, and bindAdContent fills the card
 * and resets the chain to index 0. Listeners and the battery receiver are attached in
 * onAttachedToWindow and removed in onDetachedFromWindow, which also cancels the backend tasks.
 */
package moo.locker.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.library.bubbleview.BubbleImageView;

import io.intercom.android.sdk.Intercom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import moo.locker.R;
import moo.locker.LockManager;
import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.AdBackend;
import moo.locker.backend.InstalledBackend;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SharedSettingsStore;
import moo.locker.backend.model.Ad;
import moo.locker.backend.model.AdsResponse;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.common.TypefaceCache;
import moo.locker.common.NativeAdLoader;
import moo.locker.common.UpdateManager;
import moo.locker.common.WeatherManager;
import moo.locker.core.Analytics;
import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.core.Result;
import moo.locker.core.TaskRunner;
import moo.locker.listener.OnSwipeListener;
import moo.locker.service.HeadRequestService;
import moo.locker.service.RequestService;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.LockscreenOverlay;

import weather.WeatherInfo;

public class LockscreenView extends RelativeLayout implements View.OnClickListener, LockScreenActivity.AdPage, NativeAdLoader.AdLoadListener, UpdateManager.UpdateCallback, WeatherManager.WeatherCallback, TaskRunner.TaskListener {
    /**
     * These flags and values are static, so the state of the current ad outlives this view and is
     * shared by every instance. loadNextAd resets the three booleans and trackingLink at the start
     * of each load.
     */
    public static boolean isFbAdActive = false;
    public static boolean isShareAdActive = false;
    public static boolean isUnlockBlocked = false;
    public static String trackingLink;
    public static String rewardCoins;
    /**
     * Set from the first entry of a successful ad_backend response. skipAd and the
     * installed_backend task read it later, so it must stay the ad that is on screen until the
     * skip finishes.
     */
    public static Ad currentAd;
    /**
     * Static default priorities: fb first, torvito second, until a notice with lockscreen_priority
     * overwrites them for all later instances.
     */
    private static int fbSourceIndex = 0;
    private static int torvitoSourceIndex = 1;
    /**
     * Minimum upward travel, converted once from 150 dp to pixels, that an up swipe needs before
     * the page is closed or shown.
     */
    private static final int MIN_SWIPE_DISTANCE = AppUtils.dpToPx(150);
    private RelativeLayout fbCoverContainer;
    private NativeAd fbNativeAd;
    private ImageView coinIcon;
    private TextView temperatureText;
    private TextView weatherIconText;
    private TextView locationText;
    private TextView batteryText;
    private Typeface weatherIconFont;
    private FragmentActivity activity;
    private AdBackend adBackend;
    private Context appContext;
    private View rootView;
    private RelativeLayout skipDialogView;
    private Button skipPositiveButton;
    private Button skipNegativeButton;
    private CheckBox skipCheckBox;
    private WeatherManager weatherManager;
    private RelativeLayout adFrame;
    private RelativeLayout shutdownDialog;
    private Button shutdownPositiveButton;
    private Button shutdownNegativeButton;
    private View container;
    private String fbAdTitle;
    private String fbAdId;
    private SharedSettingsStore adFirstTimeStore;
    /**
     * Set in onDetachedFromWindow and cleared on attach. onUpdateResult reads it so that it never
     * opens the update dialog for a view that has left the window.
     */
    private boolean isDetached;
    private GestureDetectorCompat swipeDetector;
    private float touchDownX;
    private float touchDownY;
    /**
     * Read from container in onWindowFocusChanged. Both are 0 until the first focus change, and
     * the drag scaling in the touch listener is skipped while either is 0.
     */
    private int containerWidth;
    private int containerHeight;
    private LinearLayout leftUnlockBar;
    private View leftBackgroundContainer;
    private ImageView searchIcon;
    private View rightBackgroundContainer;
    private ImageView lockIcon;
    private TextView tutorialText;
    private View rootContainer;
    private InstalledBackend installedAppsBackend;
    private NoticeBackend noticeBackend;
    private boolean isUpdateOnly;
    private boolean isMigration;
    private RelativeLayout updateDialog;
    private Button updatePositiveButton;
    private Button updateNegativeButton;
    private TextView updateDescriptionText;
    private ImageView appIconView;
    private View unlockGuideView;
    /**
     * Key of the first-time tooltip chosen by the last bind. It picks which SharedSettingsStore
     * flag to clear and is also used as a preference key when the tooltip is closed or the view
     * detaches.
     */
    private String activeTooltipKey = "";
    /**
     * Falls back to "-" in setUp, so the analytics strings in onAdFailed never contain null.
     */
    private String countryCode;
    /**
     * Only the torvito branch of bindAdContent sets this. onClick uses it to decide whether the
     * skip button does anything.
     */
    private String appId;
    private ImageView adIconView;
    private TextView adCategoryText;
    private TextView adTitleText;
    private ProgressBar loadingBar;
    private TextView creditText;
    private BubbleImageView adBubbleView;
    private SharedPreferences prefs;
    private RelativeLayout tooltipView;
    private LinearLayout rightUnlockBar;
    private Button tooltipCloseButton;
    private ImageButton skipAdButton;
    private ShimmerFrameLayout shimmerContainer;
    private FrameLayout preventClickLayer;
    private TaskRunner taskRunner;
    private NoticeResponse notice;
    /**
     * Guards registerReceiver and unregisterReceiver, so a second attach without a detach does not
     * register batteryReceiver twice.
     */
    private Boolean isReceiverRegistered = false;
    /**
     * Set when the ad_backend task fails or returns no ads. The next onAttachedToWindow sees it
     * and restarts the chain from index 0.
     */
    private boolean hasAdError = false;
    /**
     * Set once an update dialog is shown for a notice. bindAdContent then checks the force flags
     * and refuses to bind any ad.
     */
    private boolean isForceUpdateShown = false;
    /**
     * Re-entry guard for loadNextAd. It stays true while a backend task or a native ad load is in
     * flight and is cleared by bindAdContent, onAdFailed or the fall-through tail of loadNextAd.
     */
    private boolean isLoadingAd = false;
    /**
     * Once a random bind has shown the Facebook tip, this stays true for the life of the view, and
     * later tooltips omit the disable-lockscreen suffix.
     */
    private boolean isFbTipShown = false;
    private boolean isTooltipShowing = false;
    /**
     * Position in the source priority chain. It counts up from 0 on each failure, is compared with
     * torvitoSourceIndex and fbSourceIndex, and is set to -1 while a forced update is shown.
     */
    private int adSourceIndex = 0;
    /**
     * Number of Facebook ad clicks counted against notice.fb.limit. It is loaded from
     * "fb_click_limit" and reset to 0 once the interval since "update_fb_coin_timestamp" has
     * passed.
     */
    private int fbClickCount;
    private final String TAG = LockscreenView.class.getSimpleName();
    /**
     * Receives ACTION_BATTERY_CHANGED while attached. Because that broadcast is sticky,
     * registering it in onAttachedToWindow delivers the current level right away.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0. The raw level is shown with a percent sign and is not
            // divided by EXTRA_SCALE, so a level of 76 displays as "76%".
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryText.setText(String.format("%s%%", String.valueOf(level)));
        }
    };

    public LockscreenView(Context context) {
        super(context);
        setUp(context);
    }

    public LockscreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public LockscreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    /**
     * Shared set-up for every constructor. It needs an Activity context, because the cast to
     * FragmentActivity would fail for an application context, and the later casts to
     * LockScreenActivity need that activity as well.
     */
    private void setUp(Context context) {
        appContext = context.getApplicationContext();
        activity = (FragmentActivity) context;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        countryCode = AppUtils.getCountryCode();
        if (countryCode == null) {
            countryCode = "-";
        }

        // Each backend is looked up in the runner by key and created and stored only when the
        // runner has none. runBackgroundTask then calls into these three fields by task name.
        taskRunner = new TaskRunner(activity);

        adBackend = (AdBackend) taskRunner.getBackend("ad_backend");
        if (adBackend == null) {
            adBackend = new AdBackend();
            taskRunner.putBackend("ad_backend", adBackend);
        }

        installedAppsBackend = (InstalledBackend) taskRunner.getBackend("installed_backend");
        if (installedAppsBackend == null) {
            installedAppsBackend = new InstalledBackend();
            taskRunner.putBackend("installed_backend", installedAppsBackend);
        }

        noticeBackend = (NoticeBackend) taskRunner.getBackend("notice_backend");
        if (noticeBackend == null) {
            noticeBackend = new NoticeBackend();
            taskRunner.putBackend("notice_backend", noticeBackend);
        }

        swipeDetector = new GestureDetectorCompat(context, new OnSwipeListener() {
            @Override
            public boolean onSwipe(Direction direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only upward swipes act. The start must be at least MIN_SWIPE_DISTANCE above the
                // end and the vertical speed must exceed 150, otherwise the gesture is consumed
                // without effect.
                if (direction == Direction.up) {
                    if (e1.getY() - e2.getY() > MIN_SWIPE_DISTANCE && Math.abs(velocityY) > 150) {
                        ((LockScreenActivity) activity).closeOrShowPage(false, true);
                    }
                } else if (direction == Direction.right) {
                }

                return true;
            }
        });
        // Inflation comes last, because it builds the touch listener that uses swipeDetector and
        // may start the notice task whose callback needs the backends set above.
        inflateLayout();
    }

    private void inflateLayout() {
        // Inflated without attaching so the views can be looked up first. addView further down
        // puts the tree into this layout.
        rootView = LayoutInflater.from(appContext).inflate(R.layout.fragment_lockscreen, this, false);
        rootContainer = rootView.findViewById(R.id.root_container);
        container = rootView.findViewById(R.id.container);
        adFrame = rootView.findViewById(R.id.lockscreen_ad_frame);
        adBubbleView = rootView.findViewById(R.id.ad_bubble);
        adTitleText = rootView.findViewById(R.id.fragment_lockscreen_ad_title);
        adCategoryText = rootView.findViewById(R.id.fragment_lockscreen_ad_category);
        adIconView = rootView.findViewById(R.id.fragment_lockscreen_ad_icon);
        loadingBar = rootView.findViewById(R.id.fragment_lockscreen_progressbar);
        creditText = rootView.findViewById(R.id.fragment_lockscreen_credit);
        rightUnlockBar = rootView.findViewById(R.id.lockscreen_right_unlock);
        coinIcon = rootView.findViewById(R.id.lockscreen_coin);
        skipAdButton = rootView.findViewById(R.id.lockscreen_skip_ad_button);
        fbCoverContainer = rootView.findViewById(R.id.fb_cover);
        temperatureText = rootView.findViewById(R.id.fragment_lockscreen_temperature);
        weatherIconText = rootView.findViewById(R.id.fragment_lockscreen_weather_icon);
        locationText = rootView.findViewById(R.id.fragment_lockscreen_location);
        batteryText = rootView.findViewById(R.id.fragment_lockscreen_battery);
        weatherIconFont = TypefaceCache.loadTypeface("weathericon.ttf", appContext);
        preventClickLayer = rootView.findViewById(R.id.lockscreen_prevent_click);
        shimmerContainer = rootView.findViewById(R.id.shimmer_right_view_container);
        shimmerContainer.setBaseAlpha(0.7f);
        shimmerContainer.setDuration(1500);
        shimmerContainer.setAngle(ShimmerFrameLayout.MaskAngle.CW_180);
        shimmerContainer.setMaskShape(ShimmerFrameLayout.MaskShape.LINEAR);
        skipDialogView = rootView.findViewById(R.id.skip_dialog);
        skipPositiveButton = rootView.findViewById(R.id.skip_positive);
        skipNegativeButton = rootView.findViewById(R.id.skip_negative);
        skipCheckBox = rootView.findViewById(R.id.skip_checkbox);
        shutdownDialog = rootView.findViewById(R.id.shutdown_dialog);
        shutdownPositiveButton = rootView.findViewById(R.id.shutdown_positive);
        shutdownNegativeButton = rootView.findViewById(R.id.shutdown_negative);
        leftUnlockBar = rootView.findViewById(R.id.lockscreen_left_unlock);
        leftBackgroundContainer = rootView.findViewById(R.id.left_background_container);
        rightBackgroundContainer = rootView.findViewById(R.id.right_background_container);

        int whiteColor = AppResources.getColor(R.color.white);
        // MULTIPLY with white keeps the drawable colours as they are. The same filter instance is
        // applied to the backgrounds of both side icons, which then rest at half alpha.
        PorterDuffColorFilter whiteBackgroundFilter = new PorterDuffColorFilter(whiteColor, PorterDuff.Mode.MULTIPLY);

        searchIcon = rootView.findViewById(R.id.search_icon);
        searchIcon.getBackground().setColorFilter(whiteBackgroundFilter);
        searchIcon.setAlpha(0.5f);

        lockIcon = rootView.findViewById(R.id.lock_icon);
        lockIcon.getBackground().setColorFilter(whiteBackgroundFilter);
        appIconView = rootView.findViewById(R.id.app_icon);
        unlockGuideView = rootView.findViewById(R.id.guide_unlock);
        lockIcon.setAlpha(0.5f);

        tutorialText = rootView.findViewById(R.id.lockscreen_tutorial);
        updateDialog = rootView.findViewById(R.id.update_dialog);
        updatePositiveButton = rootView.findViewById(R.id.update_positive);
        updateNegativeButton = rootView.findViewById(R.id.update_negative);
        updateDescriptionText = rootView.findViewById(R.id.update_description);

        Date date = Calendar.getInstance().getTime();
        // Weekday uses the abbreviated form ("EEE"; java.text off Android knows no "ccc") in the default locale. The
        // month-and-day text uses the configuration locale, which API 24+ reads from the locale
        // list.
        DateFormat dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        // On API 24 and higher the first entry of the configuration locale list is used. Older
        // releases read the single deprecated locale field.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale;
        DateFormat monthDayFormat = new SimpleDateFormat("MMM d", locale);

        ((TextView) rootView.findViewById(R.id.fragment_lockscreen_week)).setText(String.format("%s ", dateFormat.format(date)));
        ((TextView) rootView.findViewById(R.id.fragment_lockscreen_day)).setText(monthDayFormat.format(date));
        // Restores the saved click count so that the limit check in bindAdContent holds across new
        // views.
        fbClickCount = prefs.getInt("fb_click_limit", 0);
        addView(rootView);

        // Weather is only requested with location permission. Without it weatherManager stays
        // null and its release is skipped on detach.
        if (appContext != null && AppUtils.hasLocationPermission()) {
            weatherManager = new WeatherManager(appContext, this);
        }

        // Every event first goes to swipeDetector and the listener always returns true, so
        // rootContainer consumes the whole gesture and its children see no touches through this
        // path.
        rootContainer.setOnTouchListener(new View.OnTouchListener() {
            public long downTime;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                swipeDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        touchDownX = event.getX();
                        // Down time is kept so that ACTION_UP can tell a short tap (under 200 ms)
                        // from a drag.
                        downTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture animates the container back to full size and opacity
                        // over 500 ms, the same as a normal release.
                        container.animate().scaleX(1).scaleY(1).alpha(1).setDuration(500).start();
                        lockIcon.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A short tap over the skip button is forwarded to it
                        if (Calendar.getInstance().getTimeInMillis() - downTime < 200) {
                            // The tap hit test compares the down position with a box the size of
                            // the button that starts at the point getCenterInWindow returns.
                            Point center = getCenterInWindow(skipAdButton);
                            boolean isRangeOfX = touchDownX >= center.x && touchDownX <= center.x + skipAdButton.getWidth();
                            boolean isRangeOfY = touchDownY >= center.y && touchDownY <= center.y + skipAdButton.getHeight();

                            if (isRangeOfX && isRangeOfY) {
                                skipAdButton.performClick();
                            }
                        }
                        container.animate().scaleX(1).scaleY(1).alpha(1).setDuration(500).start();
                        lockIcon.setAlpha(0.5f);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        float y = event.getY();
                        // Only upward drags shrink the view. For a container 1000 px tall, a 250
                        // px drag gives scale 0.75 and alpha 0.75, and lockIcon alpha rises from
                        // 0.5 to 0.75.
                        if (touchDownY > y) {
                            if (containerHeight > 0 && containerWidth > 0) {
                                float scale = 1 - (touchDownY - y) / containerHeight;
                                container.setScaleX(scale);
                                container.setScaleY(scale);
                                container.setAlpha(scale);
                                lockIcon.setAlpha(0.5f + (touchDownY - y) / containerHeight);
                            }
                        }
                        break;
                }
                return true;
            }
        });

        // The first view in the process fetches the notice, and noticeLoaded is set in the
        // callback. Later views reuse NoticeBackend's cached response. With a null cache no ad
        // load starts here.
        if (!AppCore.noticeLoaded) {
            taskRunner.runTask("notice_backend.get_notice", null, this);
        } else {
            notice = NoticeBackend.getCachedResponse();
            if (notice != null) {
                UpdateManager.checkUpdate(appContext, notice, this);

                if (notice.lockscreen_priority != null) {
                    // indexOf gives -1 for a name missing from the list, so that source never
                    // matches the counter, which counts up from 0. With priority ["torvito"],
                    // index 0 is torvito and index 1 falls to the share card.
                    fbSourceIndex = Arrays.asList(notice.lockscreen_priority).indexOf("fb");
                    torvitoSourceIndex = Arrays.asList(notice.lockscreen_priority).indexOf("torvito");
                }

                // Under shutdown the dialog is shown, the ad views are hidden and no ad load
                // starts. The early return also skips creating adFirstTimeStore.
                if (notice.shutdown) {
                    showShutdownIfNeeded();
                    hideAdViews();
                    return;
                }

                loadNextAd();
            }
        }

        // Created last, after any synchronous load in the branch above has run. bindAdContent and
        // the tooltip paths use this store.
        adFirstTimeStore = new SharedSettingsStore(getContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The container size is refreshed on every focus change because it is not known until
        // layout. The touch listener divides by containerHeight.
        containerHeight = container.getHeight();
        containerWidth = container.getWidth();

        if (hasWindowFocus) {
            LockscreenOverlay.startService(getContext(), false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDetached = false;

        if (appContext != null && !isReceiverRegistered) {
            isReceiverRegistered = true;
            appContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        if (preventClickLayer != null) {
            preventClickLayer.setOnClickListener(this);
        }
        if (skipAdButton != null) {
            skipAdButton.setOnClickListener(this);
        }
        if (tooltipCloseButton != null) {
            tooltipCloseButton.setOnClickListener(this);
        }
        if (shimmerContainer != null) {
            shimmerContainer.startShimmerAnimation();
        }
        if (skipPositiveButton != null) {
            skipPositiveButton.setOnClickListener(this);
        }
        if (skipNegativeButton != null) {
            skipNegativeButton.setOnClickListener(this);
        }
        if (shutdownPositiveButton != null) {
            shutdownPositiveButton.setOnClickListener(this);
        }
        if (shutdownNegativeButton != null) {
            shutdownNegativeButton.setOnClickListener(this);
        }
        if (leftUnlockBar != null) {
            leftUnlockBar.setOnClickListener(this);
        }
        if (rightUnlockBar != null) {
            rightUnlockBar.setOnClickListener(this);
        }
        if (lockIcon != null) {
            lockIcon.setOnClickListener(this);
        }
        if (updatePositiveButton != null) {
            updatePositiveButton.setOnClickListener(this);
        }
        if (updateNegativeButton != null) {
            updateNegativeButton.setOnClickListener(this);
        }

        // After a failed ad fetch, the stale card is cleared, the spinner is shown and the chain
        // restarts at the highest priority.
        if (hasAdError) {
            if (tooltipView != null) {
                tooltipView.setVisibility(GONE);
            }

            if (skipAdButton != null) {
                skipAdButton.setVisibility(GONE);
            }

            rightUnlockBar.setVisibility(GONE);
            fbCoverContainer.setVisibility(GONE);
            loadingBar.setVisibility(VISIBLE);

            adSourceIndex = 0;
            loadNextAd();
        }
    }

    /**
     * Returns the window position of the view plus half its width and height, with integer
     * division, so a 101 px wide view at x = 10 gives x = 60.
     */
    private Point getCenterInWindow(View view) {
        int[] windowLocation = new int[2];
        view.getLocationInWindow(windowLocation);

        int centerX = windowLocation[0] + view.getWidth() / 2;
        int centerY = windowLocation[1] + view.getHeight() / 2;

        return new Point(centerX, centerY);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isDetached = true;

        // Tasks are cancelled by backend key so that no callback binds into this detached view.
        taskRunner.cancel("ad_backend");
        taskRunner.cancel("notice_backend");
        taskRunner.cancel("installed_backend");

        if (fbNativeAd != null) {
            fbNativeAd.destroy();
        }

        if (isReceiverRegistered) {
            appContext.unregisterReceiver(batteryReceiver);
            isReceiverRegistered = false;
        }

        if (preventClickLayer != null) {
            preventClickLayer.setOnClickListener(null);
        }
        if (tooltipView != null) {
            tooltipCloseButton.setOnClickListener(null);
        }
        if (skipAdButton != null) {
            skipAdButton.setOnClickListener(null);
        }
        if (tooltipCloseButton != null) {
            tooltipCloseButton.setOnClickListener(null);
        }
        if (shimmerContainer != null) {
            shimmerContainer.stopShimmerAnimation();
            shimmerContainer.destroyDrawingCache();
        }

        // A tooltip still on screen at detach counts as seen: its store flag and preference key
        // are cleared exactly as the close button in onClick does.
        if (isTooltipShowing) {
            isTooltipShowing = false;
            if (activeTooltipKey.equals("lockscreen.facebook.first")) {
                adFirstTimeStore.setNotified(false);
            } else if (activeTooltipKey.equals("lockscreen.torvito.first")) {
                adFirstTimeStore.setHidden(false);
            }
            prefs.edit().putBoolean(activeTooltipKey, false).apply();
        }
        if (skipPositiveButton != null) {
            skipPositiveButton.setOnClickListener(null);
        }
        if (skipNegativeButton != null) {
            skipNegativeButton.setOnClickListener(null);
        }
        if (shutdownPositiveButton != null) {
            shutdownPositiveButton.setOnClickListener(null);
        }
        if (shutdownNegativeButton != null) {
            shutdownNegativeButton.setOnClickListener(null);
        }
        if (weatherManager != null) {
            weatherManager.release();
        }
        if (leftUnlockBar != null) {
            leftUnlockBar.setOnClickListener(null);
        }
        if (rightUnlockBar != null) {
            rightUnlockBar.setOnClickListener(null);
        }
        if (lockIcon != null) {
            lockIcon.setOnClickListener(null);
        }
        if (updatePositiveButton != null) {
            updatePositiveButton.setOnClickListener(null);
        }
        if (updateNegativeButton != null) {
            updateNegativeButton.setOnClickListener(null);
        }
    }

    /**
     * Binds the ad from whichever source adSourceIndex points at, then resets adSourceIndex to 0
     * and clears isLoadingAd. The next load therefore starts again at the highest priority. Under
     * a forced update nothing is bound and adSourceIndex stays at -1.
     */
    private void bindAdContent() {
        // A forced update applies when a migration is forced through force_migrate, or when a
        // plain upgrade is forced through force_upgrade. It only counts once an update dialog has
        // been shown.
        if (isForceUpdateShown && notice != null && (((isMigration && notice.force_migrate != null && notice.force_migrate) || (!isMigration && notice.force_upgrade)))) {
            adFrame.setVisibility(GONE);
            rightUnlockBar.setVisibility(GONE);
            trackingLink = null;
            isUnlockBlocked = false;
            isFbAdActive = false;
            adSourceIndex = -1;
            isLoadingAd = false;
            return;
        }

        String adTitle = null;
        String adCategory = null;
        int tooltipLayoutId = 0;
        int tooltipTitleId = 0;
        int tooltipContentId = 0;
        int closeTooltipBtnId = 0;
        String tooltipTitle = null;
        CharSequence tooltipContent = null;

        int background = 0;

        // Any tooltip from the previous bind is hidden first. A new one is shown at the end only
        // if the store flags allow it.
        if (tooltipView != null) {
            tooltipView.setVisibility(GONE);
        }

        // The torvito index is checked before the fb index. With a null currentAd nothing is
        // filled in, background stays 0, and the bubble stays hidden while the unlock bar still
        // appears.
        if (adSourceIndex == torvitoSourceIndex) {
            if (currentAd != null) {
                appId = currentAd.app_id;
                background = R.drawable.bg_ads1;
                adTitle = currentAd.title;

                if (adIconView != null) {
                    AppCore.getImageLoader().load(currentAd.icon).into(adIconView);
                    adIconView.setVisibility(VISIBLE);
                }

                if (currentAd.size != null) {
                    // The category line is only built when the ad has a size. It reads as the
                    // localised category label, a comma, then the size string.
                    adCategory = AppResources.getString(R.string.lockscreen_torvito_ad_cat) + ", " + currentAd.size;
                }

                rewardCoins = currentAd.coin;
                trackingLink = currentAd.tracking_link;
                activeTooltipKey = "lockscreen.torvito.first";
                skipAdButton.setVisibility(VISIBLE);
                adTitleText.setMaxLines(1);

                tooltipLayoutId = R.id.lockscreen_tooltip_1;
                tooltipTitleId = R.id.lockscreen_guide_title_1;
                tooltipContentId = R.id.lockscreen_guide_content_1;
                closeTooltipBtnId = R.id.fragment_lockscreen_close_tooltip_1;
                tooltipTitle = String.format(AppResources.getString(R.string.guide_lockscreen_title_1), AppUtils.getAppName(appContext));
                tooltipContent = AppResources.getText(R.string.guide_lockscreen_content_1);

                // The torvito branch clears the "torvito_first_time" preference, and so does the
                // fb branch when it is under its click limit.
                prefs.edit().putBoolean("torvito_first_time", false).apply();
            }
        } else if (adSourceIndex == fbSourceIndex) {
            // With no native ad loaded, the index is moved past fb and loadNextAd is called, and
            // this return skips the index reset at the end of the method.
            if (fbNativeAd == null) {
                adSourceIndex++;
                loadNextAd();
                return;
            }

            rewardCoins = null;
            isFbAdActive = true;
            adTitle = fbAdTitle;
            adCategory = AppResources.getString(R.string.lockscreen_fb_ad_cat);
            background = R.drawable.bg_ads4;

            if (creditText != null && notice != null) {
                // Coins come from notice.fb.coin, so a notice coin of 5 shows "+5" in creditText
                // further down.
                rewardCoins = String.valueOf(notice.fb.coin);
            }

            // Once clicks reach the limit, for example limit 5 and fbClickCount 5, the card shows
            // no coin, credit, category or tooltip.
            if (notice != null && notice.fb.limit <= fbClickCount) {
                rewardCoins = null;
                activeTooltipKey = null;
                tooltipLayoutId = 0;
                tooltipTitleId = 0;
                tooltipContentId = 0;
                closeTooltipBtnId = 0;
                tooltipTitle = null;
                tooltipContent = null;
                adCategory = null;

                coinIcon.setVisibility(GONE);
                creditText.setVisibility(GONE);
            } else {
                AppCore.getImageLoader().load(R.drawable.ic_lock_coin).into(coinIcon);
                activeTooltipKey = "lockscreen.facebook.first";
                tooltipLayoutId = R.id.lockscreen_tooltip_2;
                tooltipTitleId = R.id.lockscreen_guide_title_2;
                tooltipContentId = R.id.lockscreen_guide_content_2;
                closeTooltipBtnId = R.id.fragment_lockscreen_close_tooltip_2;
                tooltipTitle = String.format(AppResources.getString(R.string.guide_lockscreen_title_2), AppUtils.getAppName(appContext));
                tooltipContent = appContext.getResources().getText(R.string.guide_lockscreen_content_2);

                // nextInt(10) == 0 holds in about one bind in ten. That bind swaps the content for
                // the Facebook tip and sets the notified flag, which makes the tooltip check below
                // show it.
                if (new Random().nextInt(10) == 0) {
                    tooltipContent = AppResources.getString(R.string.tip_facebook);
                    isFbTipShown = true;
                    adFirstTimeStore.setNotified(true);
                }

                prefs.edit().putBoolean("torvito_first_time", false).apply();
            }

            adTitleText.setMaxLines(1);

            // Each fb bind adds a new 240 by 150 dp MediaView to fbCoverContainer.
            // registerViewForInteraction makes adBubbleView the click target, which show() later
            // clicks.
            MediaView mediaView = new MediaView(appContext);
            mediaView.setLayoutParams(new RelativeLayout.LayoutParams(AppUtils.dpToPx(240), AppUtils.dpToPx(150)));
            fbCoverContainer.addView(mediaView);

            mediaView.setNativeAd(fbNativeAd);
            fbNativeAd.registerViewForInteraction(adBubbleView);
            fbCoverContainer.setVisibility(VISIBLE);
        } else {
            // Fallback card with no coin reward. coinIcon shows this app's own icon, and the skip
            // button is only reachable when appId was set by an torvito ad.
            isShareAdActive = true;
            // rewardCoins is null on the share card, so the credit step below is skipped for it.
            rewardCoins = null;

            if (adTitleText != null) {
                adTitleText.setMaxLines(4);
            }

            if (coinIcon != null) {
                try {
                    Drawable appIcon = appContext.getPackageManager().getApplicationIcon(AppUtils.getPackageName(appContext));
                    coinIcon.setImageDrawable(appIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            creditText.setVisibility(GONE);
            adFrame.setVisibility(GONE);
            activeTooltipKey = "lockscreen.share.first";
        }

        // background stays 0 on the share path and on a torvito bind with no ad, so the bubble is
        // only shown for a bound torvito or fb ad.
        if (adBubbleView != null && background > 0) {
            adBubbleView.setVisibility(VISIBLE);
            AppCore.getImageLoader().load(background).into(adBubbleView);
        }

        if (adTitleText != null) {
            if (adTitle != null) {
                adTitleText.setText(adTitle);
                adTitleText.setVisibility(VISIBLE);
            } else {
                adTitleText.setVisibility(GONE);
            }
        }

        if (adCategoryText != null) {
            if (adCategory != null) {
                adCategoryText.setText(adCategory);
                adCategoryText.setVisibility(VISIBLE);
            } else {
                adCategoryText.setVisibility(GONE);
            }
        }

        // Credit is shown only for a non-share card that has coins, formatted with a leading plus
        // sign, such as "+20".
        if (creditText != null && rewardCoins != null) {
            if (!isShareAdActive) {
                creditText.setText(String.format("+%s", rewardCoins));
                creditText.setVisibility(VISIBLE);
            }
        }

        rightUnlockBar.setVisibility(VISIBLE);
        loadingBar.setVisibility(GONE);

        // The store decides whether the first-time tooltip appears: isNotified() for fb,
        // isHidden() for torvito. The share key has no tooltip layout, so nothing is shown for it.
        if (activeTooltipKey != null) {
            if (activeTooltipKey.equals("lockscreen.facebook.first")) {
                isTooltipShowing = adFirstTimeStore.isNotified();
            } else if (activeTooltipKey.equals("lockscreen.torvito.first")) {
                isTooltipShowing = adFirstTimeStore.isHidden();
            }

            if (isTooltipShowing && tooltipLayoutId != 0) {
                if (tooltipView != null) {
                    tooltipView.setVisibility(GONE);
                }

                // tooltipView is replaced by the layout chosen above. onClick clears it to null
                // when the user closes it.
                tooltipView = rootView.findViewById(tooltipLayoutId);
                if (tooltipView != null) {
                    tooltipView.setVisibility(VISIBLE);

                    TextView textView = rootView.findViewById(tooltipTitleId);
                    textView.setText(tooltipTitle);

                    textView = rootView.findViewById(tooltipContentId);
                    textView.setText(tooltipContent);
                    if (!isFbTipShown) {
                        textView.append(" " + AppResources.getString(R.string.disable_lockscreen));
                    }
                    // The close button is looked up by the id chosen for this tooltip and gets its
                    // listener here, because onAttachedToWindow only wires whatever button existed
                    // at attach time.
                    tooltipCloseButton = rootView.findViewById(closeTooltipBtnId);
                    tooltipCloseButton.setOnClickListener(this);
                }
            }
        }

        // Resetting to 0 means the next loadNextAd, for example after a skip, tries the
        // highest-priority source again.
        adSourceIndex = 0;
        isLoadingAd = false;
    }

    /**
     * Logs the failure for the current source and then moves on to the next one. The network check
     * keeps offline devices from being counted as "no torvito offer".
     */
    private void onAdFailed() {
        // The guard is cleared before loadNextAd is called below, otherwise that call would return
        // at once.
        isLoadingAd = false;
        if (adSourceIndex == torvitoSourceIndex) {
            trackingLink = null;
            if (AppUtils.isNetworkConnected()) {
                Analytics.logEvent("Ad", "no_torvito_offer", "country=" + countryCode + ",member id=" + LockManager.getUserId(getContext()));
            }
        } else if (adSourceIndex == fbSourceIndex) {
            Logger.log("LockscreenView, adFailed=FACEBOOK");
            isFbAdActive = false;
            Analytics.logEvent("Ad", "no_fb_offer", "country=" + countryCode + ",member id:" + LockManager.getUserId(getContext()));
        } else {
            Logger.log("LockscreenView, adFailed, mSelectedAdSource=" + adSourceIndex);
        }

        // The spinner stays visible while the next source is tried. adSourceIndex is then
        // advanced, so a failing torvito at index 0 moves the chain to index 1.
        loadingBar.setVisibility(VISIBLE);
        adSourceIndex++;
        loadNextAd();
    }

    /**
     * Ad sources are tried in priority order: adSourceIndex counts up from 0 and is compared with
     * torvitoSourceIndex and fbSourceIndex. A source that cannot load falls through to the tail,
     * which bumps the index and recurses. Once the index matches neither source, the default
     * branch binds the share card and the chain ends. With priority ["torvito","fb"], indices 0
     * and 1 are the two sources and 2 is the share card.
     */
    private void loadNextAd() {
        // A load already in flight wins, and this call is dropped rather than queued.
        if (isLoadingAd) {
            return;
        }

        isLoadingAd = true;
        // Clears the static ad state and hides every card view before a source is picked, so a
        // failed or slow load never leaves the previous ad clickable.
        trackingLink = null;
        isFbAdActive = false;
        isShareAdActive = false;
        isUnlockBlocked = false;

        if (loadingBar != null) loadingBar.setVisibility(VISIBLE);
        if (adBubbleView != null) adBubbleView.setVisibility(GONE);
        if (adIconView != null) adIconView.setVisibility(GONE);
        if (adCategoryText != null) adCategoryText.setVisibility(GONE);
        if (adTitleText != null) adTitleText.setVisibility(GONE);
        if (creditText != null) creditText.setVisibility(GONE);
        if (skipAdButton != null) skipAdButton.setVisibility(GONE);
        if (fbCoverContainer != null) fbCoverContainer.setVisibility(GONE);
        if (coinIcon != null) coinIcon.setVisibility(VISIBLE);

        // For the torvito source the ad task is started only when a notice exists. Its callback
        // ends in bindAdContent or onAdFailed.
        if (adSourceIndex == torvitoSourceIndex) {
            Logger.log("LockscreenView, loadAd TORVITO, mNoticeResponse=" + notice);
            if (notice != null) {
                Logger.log("LockscreenView, loadAd TORVITO, TASK_GET_ITEM");
                taskRunner.runTask("ad_backend.get_item", null, this);
                return;
            }
        } else if (adSourceIndex == fbSourceIndex) {
            Logger.log("LockscreenView, loadAd FACEBOOK, mNoticeResponse=" + AppCore.getJsonParser().toJson(notice));
            Logger.log("LockscreenView, loadAd FACEBOOK, mNoticeResponse.fb.interval=" + (notice == null || notice.fb == null ? "NULL" : notice.fb.interval));
            Logger.log("LockscreenView, loadAd FACEBOOK, mFacebookLimit=" + fbClickCount);
            if (notice != null && notice.fb != null) {
                Calendar nowCalendar = Calendar.getInstance();
                // The stored value is read as seconds and interval is added. With a stored 1000
                // and an interval of 3600, the click count resets once the time is past second
                // 4600.
                Calendar addedLimit = AppUtils.getCalendarFromSeconds(prefs.getInt("update_fb_coin_timestamp", 0));
                addedLimit.add(Calendar.SECOND, notice.fb.interval);
                Logger.debug("FACEBOOK, added_limit:" + prefs.getInt("update_fb_coin_timestamp", 0));
                Logger.debug("FACEBOOK, now.after(added_limit):" + nowCalendar.after(addedLimit));
                if (nowCalendar.after(addedLimit)) {
                    fbClickCount = 0;
                    prefs.edit().putInt("fb_click_limit", 0).apply();

                }
                Logger.debug("mNoticeResponse.fb.enable:" + notice.fb.enable);

                // NativeAdLoader answers through onAdsReady or onAdsFailed. When fb is disabled or
                // the notice has no fb block, control falls to the tail below.
                if (notice.fb.enable) {
                    Logger.log("LockscreenView, loadAd FACEBOOK, Ad.getNativeAd");
                    NativeAdLoader.loadAds(getContext(), this);
                    return;
                }
            }
        } else {
            // An index that matches neither source ends the chain with the share card, which needs
            // no network.
            Logger.log("LockscreenView, loadAd default");
            bindAdContent();
            return;
        }

        // Tail for a source that could not start. For example, with a null notice and default
        // priorities, index 0 skips torvito, index 1 skips fb, and index 2 binds the share card.
        isLoadingAd = false;
        adSourceIndex++;
        loadNextAd();
    }

    private void skipAd() {
        // The installed_backend task posts an event for currentAd with the current time, and its
        // completion calls loadNextAd. The tracking link is sent to HeadRequestService in
        // parallel.
        taskRunner.runTask("installed_backend.get_item", null, this);
        Intent service = new Intent(appContext, HeadRequestService.class);
        service.putExtra("tracking_url", trackingLink);
        appContext.startService(service);

        if (tooltipView != null) {
            tooltipView.setVisibility(GONE);
        }
        if (skipAdButton != null) skipAdButton.setVisibility(GONE);
        if (loadingBar != null) loadingBar.setVisibility(VISIBLE);
        if (adBubbleView != null) adBubbleView.setVisibility(GONE);
        if (adIconView != null) adIconView.setVisibility(GONE);
        if (adCategoryText != null) adCategoryText.setVisibility(GONE);
        if (adTitleText != null) adTitleText.setVisibility(GONE);
        if (creditText != null) creditText.setVisibility(GONE);
        if (skipAdButton != null) skipAdButton.setVisibility(GONE);
        if (fbCoverContainer != null) fbCoverContainer.setVisibility(GONE);
        if (coinIcon != null) coinIcon.setVisibility(VISIBLE);
        // Sets the chain back to 0 so that the load started when the installed_backend task
        // completes begins at the highest-priority source.
        adSourceIndex = 0;
    }

    private void showSkipDialog() {
        // On KitKat and earlier the dialog is a view inside the lock-screen layout, handled by
        // skip_positive and skip_negative in onClick. Newer releases build an AlertDialog instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (skipDialogView != null) {
                skipDialogView.setVisibility(VISIBLE);
            }
        } else {
            View checkboxView = LayoutInflater.from(activity).inflate(R.layout.checkbox, null);
            final CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.skip);
            // The dialog cannot be cancelled, so only its two buttons close it.
            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(appContext, R.style.AlertDialog))
                    .setCancelable(false)
                    .setView(checkboxView)
                    .setTitle(getResources().getString(R.string.lockscreen_skip_ad_title))
                    .setMessage(getResources().getString(R.string.lockscreen_skip_ad_desc))
                    .setPositiveButton(R.string.lockscreen_skip_ad_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            skipAd();
                            SharedPreferences.Editor editor = prefs.edit();
                            // The checkbox value is saved as "ad_skip". When it is true, later
                            // presses of the skip button call skipAd directly without this dialog.
                            editor.putBoolean("ad_skip", checkBox.isChecked());
                            editor.apply();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            Window window = dialog.getWindow();
            if (window != null) {
                // The window type comes from AppUtils.getOverlayWindowType() and is set before
                // show(), because the window type must be set before the window is added.
                window.setType(AppUtils.getOverlayWindowType());
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            dialog.show();
        }
    }

    private void showShutdownIfNeeded() {
        // Does nothing unless the current notice asks for shutdown. On API 19 and lower the inline
        // shutdown view is shown, otherwise a full-screen dialog.
        if (notice != null && notice.shutdown) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (shutdownDialog != null) {
                    shutdownDialog.setVisibility(VISIBLE);
                }
            } else {
                showShutdownDialog(true);
            }
        }
    }

    @Override
    public Result runBackgroundTask(String taskName, Bundle params) {
        Result result = null;

        // Maps each task name to one backend call. An unknown name returns null, and
        // onBackgroundTaskCompleted ignores null results.
        switch (taskName) {
            case "ad_backend.get_item":
                result = adBackend.fetchAds();
                break;
            case "installed_backend.get_item":
                result = installedAppsBackend.postAdEvent(currentAd, AppUtils.getNowSeconds());
                break;
            case "notice_backend.get_notice":
                result = noticeBackend.fetchNotice();
                break;
        }

        return result;
    }

    @Override
    public void onBackgroundTaskCompleted(String taskName, Result result) {
        Logger.log("LockscreenView, onBackgroundTaskCompleted, id=" + taskName);
        Logger.log("LockscreenView, onBackgroundTaskCompleted, result=" + (result == null ? "NULL" : result.isSuccess()));

        // A null result is dropped for every task, so no follow-up load starts from here in that
        // case.
        if (result != null) {
            switch (taskName) {
                case "ad_backend.get_item":
                    if (result.isSuccess()) {
                        hasAdError = false;
                        if (result.getData() instanceof AdsResponse) {
                            AdsResponse response = (AdsResponse) result.getData();
                            if (response != null) {
                                // Only a successful response with at least one ad binds, and only
                                // the first ad is used. A response with ads == null or an empty
                                // array sends no Intercom event.
                                if (response.success && response.ads != null && response.ads.length > 0) {
                                    currentAd = response.ads[0];
                                    bindAdContent();
                                    return;
                                } else {
                                    // A response that arrived but has no offer is reported to
                                    // Intercom with the server's reason before falling into the
                                    // failure path.
                                    Map attributes = new HashMap<>();
                                    attributes.put("reason", response.reason);
                                    Intercom.client().logEvent("no_torvito_ad", attributes);
                                }
                            }
                        }

                    }

                    // Every path that did not return above ends here. Marking the error lets the
                    // next attach retry from index 0.
                    hasAdError = true;
                    onAdFailed();
                    break;
                case "installed_backend.get_item":
                    // The next ad loads after the skip event was posted, whether or not that post
                    // succeeded.
                    loadNextAd();
                    break;
                case "notice_backend.get_notice":
                    if (result.isSuccess()) {
                        notice = (NoticeResponse) result.getData();

                        if (notice != null) {
                            // checkUpdate runs once per process. Setting noticeLoaded makes later
                            // views take the cached branch in setUp.
                            if (!AppCore.noticeLoaded) {
                                UpdateManager.checkUpdate(appContext, notice, this);
                                AppCore.noticeLoaded = true;
                            }

                            if (notice.lockscreen_priority != null) {
                                fbSourceIndex = Arrays.asList(notice.lockscreen_priority).indexOf("fb");
                                torvitoSourceIndex = Arrays.asList(notice.lockscreen_priority).indexOf("torvito");
                            }

                            // Under shutdown no ad load is started, as on the cached path.
                            if (notice.shutdown) {
                                showShutdownIfNeeded();
                                hideAdViews();
                                return;
                            }
                        }
                    }
                    // A failed or null notice still starts a load, and with notice null both
                    // sources fall through to the share card.
                    loadNextAd();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.fragment_lockscreen_close_tooltip_1
                || viewId == R.id.fragment_lockscreen_close_tooltip_2
                || viewId == R.id.fragment_lockscreen_close_tooltip_3
                || viewId == R.id.fragment_lockscreen_close_tooltip_4) {
            // Closing a tooltip clears its first-time store flag and writes false under its key,
            // so it counts as seen. The field is nulled so a second tap does nothing.
            if (tooltipView != null) {
                if (activeTooltipKey.equals("lockscreen.facebook.first")) {
                    adFirstTimeStore.setNotified(false);
                } else if (activeTooltipKey.equals("lockscreen.torvito.first")) {
                    adFirstTimeStore.setHidden(false);
                }
                isTooltipShowing = false;
                prefs.edit().putBoolean(activeTooltipKey, false).apply();
                tooltipView.setVisibility(GONE);
                tooltipView = null;
            }
        } else if (viewId == R.id.lockscreen_skip_ad_button) {
            Logger.debug("lockscreen_skip_ad_button trigger");
            // appId is only set by an torvito ad, so the skip button does nothing for the other
            // cards.
            if (appId != null) {
                // The choice saved from the skip dialog's checkbox decides whether the skip needs
                // confirmation.
                boolean isSkipAd = prefs.getBoolean("ad_skip", false);
                if (isSkipAd) {
                    skipAd();
                } else {
                    showSkipDialog();
                }
            }
        } else if (viewId == R.id.skip_positive) {
            skipAd();
            prefs.edit().putBoolean("ad_skip", skipCheckBox.isChecked()).apply();
            skipDialogView.setVisibility(GONE);
        } else if (viewId == R.id.skip_negative) {
            skipDialogView.setVisibility(GONE);
        } else if (viewId == R.id.shutdown_positive) {
            // Each inline shutdown button first closes the lock screen and then opens its channel.
            if (activity != null) {
                ((LockScreenActivity) activity).closeLockscreenOrShow(true);
            }

            AppUtils.openFacebook(activity);
        } else if (viewId == R.id.shutdown_negative) {
            if (activity != null) {
                ((LockScreenActivity) activity).closeLockscreenOrShow(true);
            }

            AppUtils.sendSupportEmail(activity);
        } else if (viewId == R.id.lockscreen_left_unlock) {
            leftUnlockBar.setAlpha(1);
            showUnlockGuide(leftUnlockBar, AppResources.getString(R.string.guide_search), 1);
        } else if (viewId == R.id.lockscreen_right_unlock) {
            rightUnlockBar.setAlpha(1);
            // The guide text names this app on the share card and describes the ad otherwise.
            // direction -1 makes the tutorial text swing right instead of left.
            String title = isShareAdActive ? String.format(AppResources.getString(R.string.guide_app), AppResources.getString(R.string.app_name)) : AppResources.getString(R.string.guide_ad);
            showUnlockGuide(rightUnlockBar, title, -1);
        } else if (viewId == R.id.lock_icon) {
            lockIcon.setVisibility(GONE);
            showUnlockSlideHint(container);
        } else if (viewId == R.id.update_positive) {
            // A non-APK link opens notice.migrate in a browser. Otherwise an update-only notice
            // opens notice.update, and anything else installs the APK for the migration or
            // upgrade.
            if (UpdateManager.isNonApkLink(notice)) {
                UpdateManager.openUrl(appContext, notice.migrate);
            } else {
                if (isUpdateOnly) {
                    UpdateManager.openUrl(appContext, notice.update);
                } else {
                    UpdateManager.installApk(appContext, notice, isMigration);
                }
            }

            if (activity != null) {
                ((LockScreenActivity) activity).closeLockscreen();
            }
            updateDialog.setVisibility(GONE);
        } else if (viewId == R.id.update_negative) {
            // Declining a forced update or migration closes the lock screen. Declining an optional
            // one only hides the dialog.
            if (notice != null && (((isMigration && notice.force_migrate != null && notice.force_migrate) || (!isMigration && notice.force_upgrade)))) {
                ((LockScreenActivity) activity).closeLockscreen();
            }

            updateDialog.setVisibility(GONE);
        }
    }

    @Override
    public void show() {
        // Only acts for a loaded native ad. Clicking adBubbleView triggers the ad's registered
        // interaction.
        if (fbNativeAd != null && fbNativeAd.isAdLoaded() && adBubbleView != null) {
            adBubbleView.performClick();
            // A coin request starts only while clicks are below the limit. Integer.valueOf parses
            // rewardCoins, so a non-numeric value throws NumberFormatException.
            if (rewardCoins != null && notice != null && notice.fb.limit > fbClickCount) {
                Intent intent = new Intent(appContext, RequestService.class);
                // fbAdTitle and fbAdId come from the last onAdsReady.
                intent.putExtra("amount", Integer.valueOf(rewardCoins));
                intent.putExtra("title", "Fb Ad- " + fbAdTitle);
                intent.putExtra("fbId", fbAdId);
                appContext.startService(intent);
            }
        }
    }

    @Override
    public void onAdsReady(NativeAd[] ads) {
        // Only the first ad of the batch is used, and the array must hold at least one entry.
        // Title and id are kept for the reward request in show().
        fbNativeAd = ads[0];
        fbAdTitle = fbNativeAd.getAdTitle();
        fbAdId = fbNativeAd.getId();
        bindAdContent();
    }

    @Override
    public void onAdsFailed() {
        onAdFailed();
    }

    @Override
    public void onWeatherLoaded(WeatherInfo weather, String iconText) {
        int temp = weather.getTemperature();
        // A temperature of 0 is taken as no reading and leaves the text unchanged. Otherwise 21 is
        // shown as "21", the character 0x00B0, and "C".
        if (temp != 0 && temperatureText != null) {
            temperatureText.setText(String.format("%d" + (char) 0x00B0 + "C", temp));
        }

        // The icon glyph is only shown when the weather font loaded. The font is applied before
        // the text so that the glyph renders in it.
        if (iconText != null && weatherIconText != null && weatherIconFont != null) {
            weatherIconText.setTypeface(weatherIconFont);
            weatherIconText.setText(iconText);
        }

        String location = weather.getLocationName();
        if (location != null && locationText != null) {
            locationText.setText(location);
        }
    }

    /**
     * fromView fades in, waits 500 ms after the fade-in ends, and fades out. It is then hidden and
     * toView is shown, so toView must already be hidden by the caller.
     */
    private void crossFadeViews(final View fromView, final View toView) {
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(appContext, R.anim.fade_in);
        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);

        fromView.startAnimation(fadeInAnimation);
        fromView.setVisibility(VISIBLE);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fromView.startAnimation(fadeOutAnimation);
                    }
                }, 500);
            }
        });

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fromView.setVisibility(GONE);
                toView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showUnlockGuide(final View targetView, String guideText, final int direction) {
        // Keyframes 0, -200 times direction, 0 swing the text 200 px left for direction 1 and 200
        // px right for -1, then back.
        ObjectAnimator guideAnim = ObjectAnimator.ofFloat(tutorialText, "translationX", 0, -200 * direction, 0);
        guideAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                crossFadeViews(unlockGuideView, lockIcon);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the swing, the unlock bars are re-enabled 500 ms later. The left bar alone
                // is dimmed back to half alpha, because onClick raised it to full.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (direction == 1) {
                            targetView.setAlpha(0.5f);
                        }

                        setEnabledUnlockBar(true);
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        tutorialText.setText(guideText);
        appIconView.setVisibility(GONE);
        lockIcon.setVisibility(GONE);
        guideAnim.setInterpolator(new EasingInterpolator(Ease.BACK_OUT));
        guideAnim.setDuration(700);
        guideAnim.start();

        // The bars and lock icon stay disabled while the hint plays, so a second tap cannot start
        // an overlapping animation.
        setEnabledUnlockBar(false);
    }

    private void showUnlockSlideHint(View view) {
        // The container bounces 150 px up and back over 700 ms. onClick has already hidden
        // lockIcon, and crossFadeViews shows it again at the end.
        ObjectAnimator guideAnim = ObjectAnimator.ofFloat(view, "translationY", 0, -150, 0);
        guideAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                crossFadeViews(unlockGuideView, lockIcon);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setEnabledUnlockBar(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        tutorialText.setText(AppResources.getString(R.string.guide_unlock));
        try {
            // The app's own launcher icon is shown during the hint. If the package is not found,
            // the trace is printed and the icon stays hidden.
            Drawable appIcon = appContext.getPackageManager().getApplicationIcon(AppUtils.getPackageName(appContext));
            appIconView.setImageDrawable(appIcon);
            appIconView.setVisibility(VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        guideAnim.setInterpolator(new EasingInterpolator(Ease.BACK_OUT));
        guideAnim.setDuration(700);
        guideAnim.start();
        setEnabledUnlockBar(false);
    }

    private void setEnabledUnlockBar(boolean enabled) {
        if (leftUnlockBar != null) leftUnlockBar.setEnabled(enabled);
        if (rightUnlockBar != null) rightUnlockBar.setEnabled(enabled);
        if (lockIcon != null) lockIcon.setEnabled(enabled);
    }

    /**
     * Used under shutdown. It clears the same static ad state as the forced-update path but leaves
     * adSourceIndex unchanged.
     */
    private void hideAdViews() {
        adFrame.setVisibility(GONE);
        rightUnlockBar.setVisibility(GONE);
        trackingLink = null;
        isUnlockBlocked = false;
        isFbAdActive = false;
    }

    @Override
    public void onProgress(int downloaded, int total, boolean isUpgrade) {

    }

    @Override
    public void onUpdateResult(boolean show, boolean migration, boolean isUpdateOnly) {
        // A detached view shows no update dialog and keeps its update flags unchanged.
        if (show && !isDetached) {
            this.isUpdateOnly = isUpdateOnly;
            this.isMigration = migration;
            UpdateManager.showUpdateDialog(activity, notice, migration, isUpdateOnly, this);

            if (notice != null && updateDialog != null) {
                // Recorded before the force check, so any later bindAdContent repeats that check
                // and blocks binding if the update is forced.
                isForceUpdateShown = true;

                if ((isMigration && notice.force_migrate != null && notice.force_migrate) || (!isMigration && notice.force_upgrade)) {
                    adFrame.setVisibility(GONE);
                    rightUnlockBar.setVisibility(GONE);
                    trackingLink = null;
                    isUnlockBlocked = false;
                    isFbAdActive = false;
                    rewardCoins = null;
                    // -1 marks the chain as stopped for the forced update. bindAdContent sets it
                    // to -1 again if it is called during the forced update.
                    adSourceIndex = -1;
                }
            }
        }
    }

    @Override
    public void onRedirect() {
        ((LockScreenActivity) activity).closeLockscreen();
    }

    @Override
    public void runInstall(UpdateManager.InstallAction action) {
        ((LockScreenActivity) activity).setDismissCallback(action);
    }

    @Override
    public void runCleanup(UpdateManager.CleanupAction action) {
        ((LockScreenActivity) activity).setCancelCallback(action);
    }

    public void showShutdownDialog(boolean isFullScreen) {
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
                .setCancelable(false)
                .setTitle(R.string.sorry)
                .setMessage(R.string.dialog_shutdown_message)
                .setPositiveButton(R.string.facebook, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons hand their action to the activity through runCleanup as its
                        // cancel callback, rather than opening Facebook or email here.
                        runCleanup(new UpdateManager.CleanupAction() {
                            @Override
                            public void execute() {
                                AppUtils.openFacebook(getContext());
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runCleanup(new UpdateManager.CleanupAction() {
                            @Override
                            public void execute() {
                                AppUtils.sendSupportEmail(activity);
                            }
                        });
                    }
                }).create();

        // Only the full-screen form gets the overlay window type and flags, which are set before
        // show() as in showSkipDialog.
        if (isFullScreen) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setType(AppUtils.getOverlayWindowType());
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }
        dialog.show();
    }
}
