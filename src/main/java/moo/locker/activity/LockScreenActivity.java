/*
 * Shows the lock screen as an overlay window holding a ViewPager, with the lock screen, security
 * (PIN) and search pages, over the device wallpaper, and decides what to launch once it closes.
 * onCreate builds the overlay, pager, wallpaper cache, call receiver and backend. Page changes,
 * PIN success and offer taps all lead into closeOrShowPage, which either finishes the activity or
 * moves to the security page, depending on the stored lock level. Actions asked for before closing
 * are only recorded in fields, either pendingUrl with the *OnClose flags or a dismiss/cancel
 * callback. onDestroy then carries out the first one that matches.
 */
package moo.locker.activity;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.IOError;
import java.util.LinkedHashMap;

import moo.locker.R;
import moo.locker.LockManager;
import moo.locker.adapter.MainPagerAdapter;
import moo.locker.backend.LockscreenBackend;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SharedSettingsStore;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.common.UpdateManager;
import moo.locker.core.Analytics;
import moo.locker.core.ApiClient;
import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.core.TaskRunner;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.LockscreenOverlay;
import moo.locker.util.PrefsStore;
import moo.locker.view.LockscreenView;
import moo.locker.view.SearchView;
import moo.locker.view.SecurityView;

/**
 * ロック画面を表示するアクティビティ
 */
public class LockScreenActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener, SecurityView.PinUnlockListener {

    /**
     * Set true near the end of onCreate and false in onDestroy; being static, it is one value
     * shared across all instances of this activity.
     */
    public static boolean isShowing = false;

    /**
     * Holds the overlay window that shows the inflated layout; finishLockscreen hides it and then
     * nulls this field, so a second finishLockscreen call skips the hide step and only calls
     * finish().
     */
    private LockscreenOverlay lockscreenController;

    private MainPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Taken by openAd from the pager child tagged "lockscreen1" and used to show the ad page once
     * an ad click is counted; cleared in finishLockscreen.
     */
    private AdPage adPage;
    /**
     * 壁紙のキャッシュ
     */
    private LruCache<String, Bitmap> bitmapCache;

    private ImageView wallpaperView;
    private WallpaperManager wallpaperManager;
    /**
     * Last position reported by onPageSelected; onPinCorrect checks it to decide whether an ad
     * should open.
     */
    private int currentPage;
    private LockscreenBackend backend;
    private BroadcastReceiver phoneReceiver;
    private UpdateManager.InstallAction dismissCallback;
    private UpdateManager.CleanupAction cancelCallback;
    /**
     * One-shot actions read in onDestroy: with openUrlOnClose, pendingUrl is a URL opened with
     * ACTION_VIEW; with launchPackageOnClose, it is a package name passed to AppUtils.launchApp.
     * swipedToAd marks a page change that came from a drag followed by settling, not from a jump
     * made in code.
     */
    private boolean openUrlOnClose, launchPackageOnClose, openHomeOnClose, swipedToAd;
    private String pendingUrl;
    /**
     * Its getLevel() value decides how closing works: 0 closes at once, any other value sends the
     * user to the security page first.
     */
    private SharedSettingsStore lockState;
    /**
     * Last state reported by onPageScrollStateChanged, compared with the next state to detect a
     * drag that turns into settling.
     */
    private int scrollState;
    private PrefsStore settingsStore;
    /**
     * デフォルトの設定を取得するためのもの
     */
    private SharedPreferences preferences;
    /**
     * Notice data cached when the activity is created; openAd compares its fb.limit with the
     * stored click count.
     */
    private NoticeResponse notice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.init(this);
        Analytics.trackScreen("LockscreenView");
        AppCore.init(this);
        ApiClient.userAgent = new WebView(this).getSettings().getUserAgentString();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Cache budget in kilobytes: one eighth of the VM heap limit. For a 256 MB heap,
        // maxMemory/1024 gives 262144 KB, so the cache holds up to 32768 KB of bitmaps.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

        bitmapCache = new LruCache<String, Bitmap>(memClass) {
            // Sizes entries in kilobytes to match the budget's unit; a 1080x1920 ARGB_8888 bitmap
            // is 8294400 bytes, which counts as 8100 KB.
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSizeKb(key, value);
            }

            protected int bitmapSizeKb(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };

        settingsStore = new PrefsStore(getApplicationContext());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Let the layout extend beyond the screen edges
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // 画面ビューを表示する
        LayoutInflater layoutInflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.Theme_Transparent));
        ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.activity_lockscreen, null);
        lockscreenController = LockscreenOverlay.create(this);

        lockscreenController.setView(root);

        if (lockscreenController != null) {
            lockscreenController.showOverlay();
        }

        pager = (ViewPager) root.findViewById(R.id.lockscreen_viewpager);
        // 背景を半透明の黒にする
        pager.setBackgroundColor(AppResources.getColor(R.color.black_transparent_2));
        pagerAdapter = new MainPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        // Starts on the lock-screen page; moving to the security page later triggers the unlock
        // flow in onPageSelected.
        pager.setCurrentItem(MainPagerAdapter.PAGE_LOCKSCREEN);
        pager.addOnPageChangeListener(this);

        this.wallpaperView = (ImageView) root.findViewById(R.id.activity_lockscreen_wallpaper);
        BitmapDrawable wallpaperDrawable = null;
        // The wallpaper is read and cached only if the activity is not already finishing. A null
        // drawable makes getBitmap throw NullPointerException, which the catch swallows;
        // wallpaperDrawable then stays null and the image view is left empty.
        if (!isFinishing()) {
            try {
                wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                wallpaperDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
                cacheBitmap("wallpaper", wallpaperDrawable.getBitmap());
            } catch (NullPointerException e) {
            }
        }
        // The view is filled from the cache, not from the drawable; if the cache holds nothing
        // under "wallpaper", get returns null and the view shows no image.
        if (wallpaperDrawable != null) {
            try {
                Bitmap wallpaperBitmap = getCachedBitmap("wallpaper");
                wallpaperView.setImageBitmap(wallpaperBitmap);
            } catch (IOError e) {
            }
        }

        isShowing = true;

        // 電話着信時にロック画面は消える
        phoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finishLockscreen();
                overridePendingTransition(0, 0);
            }
        };
        // Registered for the "phone.ringing" action; onDestroy unregisters it, so every created
        // instance must reach onDestroy to release it.
        registerReceiver(phoneReceiver, new IntentFilter("phone.ringing"));

        notice = NoticeBackend.getCachedResponse();

        // Looks up a backend stored under this key, and creates and stores a new one only when the
        // lookup returns null.
        TaskRunner runner = new TaskRunner(this);
        backend = (LockscreenBackend) runner.getBackend("lockscreen_backend_init");
        if (backend == null) {
            backend = new LockscreenBackend();
            runner.putBackend("lockscreen_backend_init", backend);
        }

        lockState = new SharedSettingsStore(getApplicationContext());
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("hasFocus:" + hasFocus);
        // On losing focus, for example to the notification shade, ACTION_CLOSE_SYSTEM_DIALOGS asks
        // the system to close such windows so the lock screen is back in front.
        if (!hasFocus) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the pager's pages each time the activity comes back to the foreground.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.debug("onBackPressed");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug("onKeyDown");
        // Volume, power, camera, home and a long-pressed menu key are consumed by returning true,
        // so default handling never sees them; all other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_CAMERA
                || (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
                || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("closeLockscreen:onDestroy");
        // Unregisters the receiver registered in onCreate; onDestroy runs once per instance, so
        // this is not repeated.
        unregisterReceiver(phoneReceiver);
        wallpaperManager = null;
        if (pager != null) pager.removeOnPageChangeListener(this);
        isShowing = false;
        if (wallpaperView.getDrawable() != null) {
            wallpaperView.getDrawable().setCallback(null);
        }
        if (bitmapCache != null)
            bitmapCache = null;
        // Only one deferred action runs, in this order of priority: install callback, cleanup
        // callback, pending URL, pending package launch, then opening the package named by
        // AppUtils.getPackageName.
        if (dismissCallback != null) {
            dismissCallback.perform();
        }
        else if (cancelCallback != null) {
            cancelCallback.execute();
        }
        else if (openUrlOnClose && pendingUrl != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUrl));
            startActivity(browserIntent);
            openUrlOnClose = false;
            pendingUrl = null;
        }
        else if (launchPackageOnClose && pendingUrl != null) {
            AppUtils.launchApp(pendingUrl);
            pendingUrl = null;
        }
        else if (openHomeOnClose) {
            String pkg = AppUtils.getPackageName(getApplicationContext());
            AppUtils.launchApp(pkg);
        }
        // Resets UpdateManager after any callback above has run, so the reset follows the
        // callback's work.
        UpdateManager.reset();
        super.onDestroy();
    }

    /**
     * Closes the lockscreen, or shows the security page when a lock level is set.
     */
    public void closeLockscreen() {
        closeOrShowPage(false, true);
    }

    /**
     * With always true, closes regardless of lock level; with false, it behaves exactly like
     * closeLockscreen.
     */
    public void closeLockscreenOrShow(boolean always) {

        closeOrShowPage(always, true);

    }
    /**
     * Stores the callback for onDestroy and starts closing. When a lock level is set, closing only
     * moves to the security page, so the callback waits until the user unlocks.
     */
    public void setDismissCallback(UpdateManager.InstallAction callback) {
        dismissCallback = callback;
        closeLockscreen();
    }
    public void setCancelCallback(UpdateManager.CleanupAction callback) {
        cancelCallback = callback;
        closeLockscreen();
    }

    /**
     * always forces closing. Otherwise level 0 closes, and a nonzero level moves to the security
     * page only if swipe is true. For example, level 1 with always and swipe both false does
     * nothing, which lets onPageSelected leave the user on the security page.
     */
    public void closeOrShowPage(boolean always, boolean swipe) {

        // Created here too in case this runs before onCreate has assigned lockState.
        if (lockState == null) {
            lockState = new SharedSettingsStore(getApplicationContext());
        }

        if (always || lockState.getLevel() == 0) {
            // ロック画面を閉じる
            Logger.debug("closeLockscreen:");
            // The backend rotates its active item before the activity finishes.
            if (backend != null) backend.rotateActiveItem(getApplicationContext());
            finishLockscreen();
            overridePendingTransition(0, 0);
        } else if (swipe) {
            // PIN等が設定されている場合はセキュリティ画面へ
            swipedToAd = false;
            pager.setCurrentItem(MainPagerAdapter.PAGE_SECURITY);
            boolean focusResult = pager.requestFocus();
            Logger.debug("viewpager:request focus:" + focusResult);
        }

    }

    private void cacheBitmap(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a key; later calls with the same key are ignored
        // while the entry stays cached.
        Bitmap cachedBitmap = getCachedBitmap(key);
        if (cachedBitmap == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    private Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    // ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        LinkedHashMap<String, String> properties = new LinkedHashMap<>();
        currentPage = position;

        View view = pagerAdapter.getPage(MainPagerAdapter.PAGE_SEARCH);
        // Reaching the security page is how the lock screen is dismissed, either by closing at
        // level 0 or by waiting for the PIN.
        if (position == MainPagerAdapter.PAGE_SECURITY) {

            if (view instanceof SearchView) {
                // SearchViewは一度フォーカスを外す
                ((SearchView) view).setSearchFocus(false);
            }
            // At level 1, the security page, found by tag "lockscreen" plus its position, reports
            // PIN success back here and updates its fingerprint state.
            if (lockState.getLevel() == 1) {
                SecurityView sv = (SecurityView) pager.findViewWithTag("lockscreen"+position);
                sv.setListener(LockScreenActivity.this);
                sv.updateFingerprintState();
            }
            boolean adOpened = false;
            try {
                // An ad opens only when all three hold: the page was reached by a drag that
                // settled, the pager is still settling, and no lock level is set.
                if (scrollState == ViewPager.SCROLL_STATE_SETTLING && swipedToAd && lockState.getLevel() == 0) {
                    properties.put("page", String.valueOf(position));
                    adOpened = openAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                properties.put("page", String.valueOf(position));
                Analytics.trackEvent("LockscreenDefaultFragment", properties);
                if (!adOpened) closeOrShowPage(false, false);
            }
        } else if (position == MainPagerAdapter.PAGE_SEARCH && view instanceof SearchView) {
            ((SearchView) view).setSearchFocus(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // ドラッグから慣性スクロールに移った場合はスワイプ遷移とみなす
        if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            swipedToAd = true;
        }
        scrollState = state;
    }

    // SecurityView.PinUnlockListener
    @Override
    public void onPinCorrect() {
        // After a correct PIN, an ad opens only if the user swiped to the security page; otherwise
        // always=true closes despite the lock level.
        boolean adOpened = false;
        if (currentPage == MainPagerAdapter.PAGE_SECURITY && swipedToAd) {
            adOpened = openAd();
        }
        if (!adOpened) {
            closeOrShowPage(true, false);
        }
    }

    private void showSkipDialog(String title, String message, final String openUrl, final String skipUrl) {

        // A saved true value for "no_moocash_app_skip" skips the dialog and opens skipUrl
        // directly.
        if (preferences != null && settingsStore.getBoolean("no_moocash_app_skip", false)) {
            openUrl(skipUrl);
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            View checkboxView = inflater.inflate(R.layout.checkbox, null);
            final CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.skip);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog)).setCancelable(false).setView(checkboxView).setTitle(title).setMessage(message).setPositiveButton(R.string.get, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // finish() does not run onDestroy during this call, so the URL and flag set
                    // just after are still in place when onDestroy reads them.
                    closeOrShowPage(false, true);
                    openUrlOnClose = true;
                    pendingUrl = skipUrl;
                    // Saves the checkbox so the dialog is skipped next time when it was ticked.
                    settingsStore.putBoolean("no_moocash_app_skip", checkBox.isChecked());
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancel opens the offer's own URL when one was given; otherwise it returns
                    // the pager to the lock-screen page.
                    if (openUrl != null) {
                        openUrl(openUrl);
                    } else {
                        pager.setCurrentItem(MainPagerAdapter.PAGE_LOCKSCREEN);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                // The overlay window type lets the dialog appear above the lock-screen overlay
                // window.
                window.setType(AppUtils.getOverlayWindowType());
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            dialog.show();
        }

    }

    /**
     * Scrolls back to the lock-screen page with animation.
     */
    public void showAdPage() {
        pager.setCurrentItem(MainPagerAdapter.PAGE_LOCKSCREEN, true);
    }

    /**
     * オファーを開く
     *
     * @param openUrl リンク(Install Urlなど)
     * @param type    "web", "installed", "offer", "cashback"
     */
    public void openOffer(String openUrl, String type) {
        // "web" opens the URL on close. "installed" treats openUrl as a package name launched on
        // close. "offer" and "cashback" open the URL directly if any package listed in the cached
        // notice is installed, and otherwise show the skip dialog. Any other type shows the dialog
        // with a null title, message and skipUrl.
        if (type.equals("web")) {
            openUrl(openUrl);
        } else if (type.equals("installed")) {
            launchPackageOnClose = true;
            pendingUrl = openUrl;
            closeOrShowPage(false, true);
        } else {
            String title = null, message = null, skipUrl = null;
            if (type.equals("offer")) {
                boolean appInstalled = false;
                NoticeResponse response = NoticeBackend.getCachedResponse();
                if (response != null) {
                    // The loop does not stop at the first match; any installed package sets the
                    // flag.
                    for (String candidate : response.moocash_id) {
                        if (AppUtils.isPackageInstalled(candidate)) {
                            appInstalled = true;
                        }
                    }
                }
                if (appInstalled) {
                    openUrl(openUrl);
                    return;
                } else {
                    title = AppResources.getString(R.string.lockscreen_offer_title_offer);
                    message = AppResources.getString(R.string.lockscreen_offer_description);
                    skipUrl = "http://rewards.example";
                }
            } else if (type.equals("cashback")) {
                boolean appInstalled = false;
                NoticeResponse response = NoticeBackend.getCachedResponse();
                if (response != null) {
                    for (String candidate : response.moobucks_id) {
                        if (AppUtils.isPackageInstalled(candidate)) {
                            appInstalled = true;
                        }
                    }
                }
                if (appInstalled) {
                    openUrl(openUrl);
                    return;
                } else {
                    title = AppResources.getString(R.string.lockscreen_offer_title_cashback);
                    message = AppResources.getString(R.string.lockscreen_cashback_description);
                    skipUrl = "http://rewards.example/cashback";
                }

            }
            showSkipDialog(title, message, openUrl, skipUrl);
        }
    }

    /**
     * The URL opens only in onDestroy. When a lock level is set, closeOrShowPage moves to the
     * security page instead, so the URL waits until unlock.
     */
    public void openUrl(String openUrl) {
        openUrlOnClose = true;
        pendingUrl = openUrl;
        closeOrShowPage(false, true);
    }

    /**
     * Returns true only when a dialog was shown, which tells the caller not to close; false lets
     * the caller close. The tracking link takes priority, then the fb ad, then the share ad.
     */
    private boolean openAd() {
        adPage = (AdPage) pager.findViewWithTag("lockscreen1");
        Logger.debug("openAd:" + LockscreenView.trackingLink);

        if (LockscreenView.trackingLink != null) {
            String appInstalled = null;
            NoticeResponse response = NoticeBackend.getCachedResponse();
            if (response != null) {
                // Keeps the last installed package found in the list, which is passed to
                // openProfile.
                for (String candidate : response.moocash_id) {
                    if (AppUtils.isPackageInstalled(candidate)) {
                        appInstalled = candidate;
                    }
                }
            }
            Logger.debug("openAd:appInstalled:" + appInstalled);
            if (appInstalled != null) {
                LockManager.openProfile(getApplicationContext(), LockscreenView.currentAd, LockscreenView.trackingLink, appInstalled);
            } else {
                showSkipDialog(AppResources.getString(R.string.lockscreen_offer_title_offer), AppResources.getString(R.string.lockscreen_offer_description), null, "http://rewards.example");
                return true;
            }
        } else if (LockscreenView.isFbAdActive) {
            // Counts fb ad clicks against the notice's limit. With limit 3 and a stored count of
            // 2, the ad is shown and the count becomes 3; on the next click, 3 > 3 fails and the
            // no-coin dialog appears.
            int limit = preferences.getInt("fb_click_limit", 0);
            if (notice != null && notice.fb.limit > limit) {
                LockscreenView.isFbAdActive = false;
                adPage.show();
                preferences.edit().putInt("update_fb_coin_timestamp", AppUtils.getNowSeconds()).putInt("fb_click_limit", limit + 1).apply();
            } else {
                return showFbNoCoinDialog();
            }
        } else if (LockscreenView.isShareAdActive) {
            // A share ad only marks the package launch for onDestroy and returns false, so the
            // caller closes.
            openHomeOnClose = true;
        }
        return false;
    }

    private boolean showFbNoCoinDialog() {
        // When lockState is enabled, the choice remembered from the dialog's checkbox, the fb ad
        // is shown without asking and false lets the caller close.
        if (preferences != null && lockState.isEnabled()) {
            LockscreenView.isFbAdActive = false;
            adPage.show();
            return false;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            View checkboxView = inflater.inflate(R.layout.checkbox, null);
            final CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.skip);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                    .setCancelable(false)
                    .setView(checkboxView)
                    .setTitle(getResources().getString(R.string.lockscreen_skip_fb_no_coin_title))
                    .setMessage(getResources().getString(R.string.lockscreen_skip_fb_no_coin_desc))
                    .setPositiveButton(R.string.lockscreen_skip_fb_no_coin_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LockscreenView.isFbAdActive = false;
                            adPage.show();
                            // Forces closing regardless of lock level, then saves the checkbox as
                            // the enabled flag that the check above reads.
                            closeOrShowPage(true, false);
                            lockState.setEnabled(checkBox.isChecked());
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Cancel returns the pager to the lock-screen page, so the activity
                            // stays open.
                            pager.setCurrentItem(MainPagerAdapter.PAGE_LOCKSCREEN);
                        }
                    });
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setType(AppUtils.getOverlayWindowType());
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            dialog.show();
            return true;
        }
    }

    private void finishLockscreen() {
        // Hides the overlay only once, because the controller is nulled afterwards; finish() is
        // still called every time.
        if (lockscreenController != null) {
            if (adPage != null)
                adPage = null;
            lockscreenController.hideOverlay();
            lockscreenController = null;
        }
        finish();
    }

    /**
     * Implemented by the pager page tagged "lockscreen1"; show() is called when an fb ad click
     * goes through.
     */
    public interface AdPage {
        void show();
    }
}
