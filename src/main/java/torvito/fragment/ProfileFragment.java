/*
 * Hosts the user's profile screen: a toolbar with the coin balance or a VIP label, above a tabbed
 * pager of profile pages. Work starts in onResume, which queues a notice fetch on the
 * BackgroundWorker; onTaskResult then runs the emulator, uninstall and update checks and, if a
 * profile is stored, queues a profile fetch. The profile result drives the coin display, push and
 * chat registration, the cashout proof dialog, referral upload and any pending page jump. The
 * paused, pendingUpdate and cashback fields decide whether an update prompt shows at once or waits
 * until the cashout dialog closes. A logout broadcast or a rejected profile clears the whole local
 * session and restarts at the login screen.
 */
package torvito.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.activity.GigsActivity;
import torvito.activity.LoginActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.SettingsActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.ProfileAdapter;
import torvito.backend.AdBackend;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Profile;
import torvito.backend.model.ProfileResponse;
import torvito.common.Ad;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.DebugDialog;
import torvito.dialog.MooDialog;
import moo.locker.util.BuildInfo;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.torvito.TorvitoAdTrackingService;
import com.facebook.accountkit.AccountKit;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.moolocker.R;
import com.mopub.mobileads.ChartboostRewardedVideo;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.onesignal.OneSignal;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import moo.locker.LockManager;

/**
 * Handles tab selection, toolbar icon clicks, update-check results, background task callbacks,
 * MooDialog confirm and dismiss, and referral tracking results itself, so each of those sources
 * calls back into this one instance.
 */
public class ProfileFragment extends Fragment implements TabLayout.OnTabSelectedListener,View.OnClickListener, Update.Listener, BackgroundWorker.Callbacks, MooDialog.Listener, TorvitoAdTrackingService.Listener {

    /**
     * Implemented by the host activity when it wants them; onAttach keeps the reference only if
     * the context implements this interface.
     */
    public interface Listener {
        /**
         * Called at the end of every onResume that is not skipped by a pending logout.
         */
        void onProfileResumed();
        /**
         * Called when the update prompt is dismissed, so the host can reload.
         */
        void onRefreshRequested();
    }

    /**
     * True between onPause and the next onResume; while set, showCashoutDialog does nothing and
     * onResult defers the update prompt instead of showing it.
     */
    private boolean paused;
    private Listener parentListener;
    /**
     * Filled from the cached update in onAttach and replaced on each successful notice fetch; the
     * logout path, the shutdown check and both update prompt calls read it.
     */
    private NoticeResponse noticeResponse;
    /**
     * Last profile received from the server, null until the first successful fetch.
     */
    private ProfileResponse profileResponse;
    private BackgroundWorker backgroundWorker;
    /**
     * Runs the delayed logout and restart; onDestroy removes everything still queued on it.
     */
    private Handler handler = new Handler();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ProfileAdapter adapter;
    private LinearLayout container;

    private ImageView coinIcon;
    private TextView vipLabel;
    private TextView pointsText;
    private ProgressBar coinProgressBar;


    // used to show cashout tracking proof dialog
    private String cashbackUrl;
    /**
     * cashbackUrl is reloaded from preferences on each showCashoutDialog call and stays set until
     * the dialog is dismissed, so a non-null value tells onResult to defer the update prompt.
     */
    private String cashbackImage;
    private boolean pendingUpdate; // update deferred until the cashout dialog is dismissed
    private boolean pendingUpdateIsUpgrade;
    private boolean pendingUpdateIsGooglePlay;

    /**
     * Filled asynchronously by the push SDK callback and sent later as the player_id attribute of
     * the chat user; it may still be null when that update runs.
     */
    private String oneSignalPlayerId;
    /**
     * Last known coin amount; zero means unknown, in which case updateCoinDisplay first tries the
     * value stored in preferences.
     */
    private int storedCoin;
    /**
     * Mirrors the INTERCOM_REGISTERED preference, which is reread on every updateIntercomUser
     * call.
     */
    private boolean intercomRegistered = false;

    private SharedPreferencesUtil preferences;
    private LoginBackend loginBackend;
    private NoticeBackend noticeBackend;
    private ProfileBackend profileBackend;
    private AdBackend adBackend;
    /**
     * Ensures rewarded video is initialised only once for the life of this fragment instance,
     * using the first profile uid received.
     */
    private boolean moPubInitialized;

    /**
     * Fetched lazily in cancelAlarms; each pending intent is cancelled only when it is non-null.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private PendingIntent retryAlarmIntent;
    /**
     * Set by the logout broadcast and cleared again only if the logout call fails; while true,
     * onResume returns before fetching anything.
     */
    private boolean loggedOut = false;
    private ProgressDialog progressDialog;

    /**
     * Static, so it outlives any one fragment instance; set through setRedeemData and logged as a
     * chat event, then cleared, on the next profile update that reaches the chat update step.
     */
    private static Map<String, Object> redeemData;
    private Handler redeemHandler;
    private Runnable redeemRunnable;

    /**
     * Receives the local logout broadcast from settings; the real cleanup waits for the server
     * logout result in onTaskResult.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped once the fragment is detached, because the logout task and its follow-up
            // need a context.
            if (getContext() != null) {
                loggedOut = true;
                backgroundWorker.execute("login_backend.logout", null, ProfileFragment.this);
            }
        }
    };

    /**
     * Any local broadcast with the force_refresh action re-runs the profile fetch.
     */
    BroadcastReceiver forceRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProfile();
        }
    };

    /**
     * Always attaches an argument bundle, creating an empty one when null is passed.
     */
    public static ProfileFragment newInstance(Bundle args) {
        ProfileFragment fragment = new ProfileFragment();
        if(args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * May be called before this fragment exists; the data waits in the static field until a
     * profile update consumes it.
     */
    public static void setRedeemData(final Map<String, Object> data){
        redeemData = data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        Analytics.trackScreen("ProfileFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_profile, container, false);
        this.container =  view.findViewById(R.id.container);
        setupToolbar(view);
        pointsText =  view.findViewById(R.id.profile_point);
        coinProgressBar = view.findViewById(R.id.profile_coin_progress_bar);
        // The spinner stays visible until the first coin value is shown, either from the stored
        // profile or after the fetch result.
        coinProgressBar.setVisibility(View.VISIBLE);
        coinIcon = view.findViewById(R.id.coin);
        vipLabel = view.findViewById(R.id.vip);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here rather than in onAttach, so code that runs before this point must not rely
        // on it; updateCoinDisplay and setTabBadge recreate it if needed.
        preferences = new SharedPreferencesUtil(getContext());

        viewPager = view.findViewById(R.id.viewpager);
        adapter = new ProfileAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // add this code, otherwise, tab space is uneven
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the current setup pass, once the tabs exist; the tab strip is the
                // first child of the TabLayout, and giving each tab view weight 1 makes all tabs
                // share the width equally.
                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View tabView = slidingTabStrip.getChildAt(i);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                    layoutParams.weight = 1;
                    tabView.setLayoutParams(layoutParams);
                }
            }
        });

        // Called after setupWithViewPager, which creates the tabs that these views are placed on.
        adapter.inflateTabViews(tabLayout, getContext());
        // The offer tab is the default page when the screen opens.
        viewPager.setCurrentItem(ProfileAdapter.OFFER_TAB, true);
        // Keeps up to three pages on each side of the current one alive instead of destroying
        // them, so the tab fragments refreshed after a profile fetch are more likely to still
        // exist.
        viewPager.setOffscreenPageLimit(3);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached here and removed in onPause, so tab and icon clicks are handled
        // only while the fragment is visible.
        tabLayout.setOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        coinIcon.setOnClickListener(this);
        vipLabel.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh
        if (loggedOut) {
            // While a logout is in progress, returning here skips the notice fetch and the host
            // callback, so the session being torn down does not start a new refresh.
            return;
        }

        paused = false;

        // These static flags are one-shot requests from the host activity: the first one found
        // decides the tab, and it is cleared so the jump happens only once.
        if(ProfileActivity.redeemRequested) {
            viewPager.setCurrentItem(ProfileAdapter.REDEEM_TAB, true);
            ProfileActivity.redeemRequested = false;
        }
        else if(ProfileActivity.historyRequested) {
            viewPager.setCurrentItem(ProfileAdapter.HISTORY_TAB, true);
            ProfileActivity.historyRequested = false;
        } else if(ProfileActivity.inviteRequested) {
            viewPager.setCurrentItem(ProfileAdapter.INVITE_TAB, true);
            ((ProfileInviteTabFragment)adapter.getItem(viewPager.getCurrentItem())).onRefresh();
            ProfileActivity.inviteRequested = false;
        }
        // Forces the host to rebuild its menu, which calls onCreateOptionsMenu again.
        getActivity().invalidateOptionsMenu();
        // Starts the refresh chain: a successful notice result in onTaskResult queues the profile
        // fetch.
        backgroundWorker.execute("profile_backend.get_notice", null, this);

        if(parentListener != null) {
            parentListener.onProfileResumed();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // set the paused flag, this prevents dialogs from being shown while paused
        paused = true;

        // Cancelling the dialog here keeps it from outliving the paused screen.
        if(progressDialog != null) {
            progressDialog.cancel();
        }
        // Removing the listeners mirrors onStart, so clicks that arrive while paused reach no
        // handler.
        tabLayout.setOnTabSelectedListener(null);
        viewPager.addOnPageChangeListener(null);
        coinIcon.setOnClickListener(null);
        vipLabel.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the backends this fragment put into the worker under these names.
        backgroundWorker.remove("profile_backend");
        backgroundWorker.remove("profile_ad_backend");
        backgroundWorker.remove("profile_notice_backend");
        parentListener = null;

        // remove all pending handlers
        if(handler != null) {
            // A null token removes all pending runnables, including a queued logoutAndRestart, so
            // it cannot run after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        // clear update stuff
        Update.reset();

        // notify fragment adapter
        adapter.clearFragments();

        // Cancels a pending redeem event that has not been sent within its two-second delay.
        if(redeemHandler != null){
            redeemHandler.removeCallbacks(redeemRunnable);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements Listener receives resume and refresh callbacks; otherwise
        // parentListener stays null and those calls are skipped.
        if (context instanceof Listener) {
            parentListener = (Listener) context;
        }

        if(getActivity() != null) {
            // load background worker
            backgroundWorker = new BackgroundWorker(getActivity());
            // Each backend is looked up by name first and created only when the worker does not
            // already hold one, so an existing instance is reused.
            profileBackend = (ProfileBackend) backgroundWorker.get("profile_backend");
            if(profileBackend == null) {
                profileBackend = new ProfileBackend(getContext());
                backgroundWorker.put("profile_backend", profileBackend);
            }
            adBackend = (AdBackend) backgroundWorker.get("profile_ad_backend");
            if(adBackend == null) {
                adBackend = new AdBackend();
                backgroundWorker.put("profile_ad_backend", adBackend);
            }
            noticeBackend = (NoticeBackend) backgroundWorker.get("profile_notice_backend");
            if(noticeBackend == null) {
                noticeBackend = new NoticeBackend();
                backgroundWorker.put("profile_notice_backend", noticeBackend);
            }
            loginBackend = (LoginBackend) backgroundWorker.get("profile_fragment_backend");
            if(loginBackend == null) {
                loginBackend = new LoginBackend();
                backgroundWorker.put("profile_fragment_backend", loginBackend);
            }
        }

        // check update
        noticeResponse = NoticeBackend.getCachedUpdate();
        // A cached update lets the update check start before any notice is fetched; its result
        // comes back through onResult.
        if(noticeResponse != null) {
            Update.checkUpdate(getContext(), noticeResponse, this);
        }

        if (getContext() != null) {
            // Both receivers are registered here and unregistered in onDetach, so broadcasts are
            // handled only while the fragment is attached.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(forceRefreshReceiver, new IntentFilter("force_refresh"));
        }

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(logoutReceiver, new IntentFilter("setting_activit_logout"));
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs after super.onDetach, and each receiver is removed only when a context is still
        // available.
        if (forceRefreshReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(forceRefreshReceiver);
        }

        if (logoutReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(logoutReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The toolbar's home button opens the FAQ page in the in-app web view rather than
        // navigating up.
        switch (id) {
            case android.R.id.home:
                Intent i =new Intent(getContext(), WebviewActivity.class);
                i.putExtra("webview.type.page","faq.page");
                startActivity(i);
                break;
            case R.id.menu_profile_settings:

                // only start the activity if context is not null
                if(getContext() != null) {
                    Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
                    startActivity(settingsIntent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps the host's items from appearing next to the profile menu each time
        // the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);
    }

    @Override
    public void onConfirmed(String dialogType) {
        switch (dialogType) {
            // Confirming the cashout proof dialog shares the stored profile.
            case "dialog_cashout":
                // open share
                ProfileResponse response = ProfileBackend.loadProfile();
                // The share link is replaced with the cashout link only when the profile has an
                // invite code and charge credits and a cashout URL is known; otherwise the profile
                // is shared unchanged.
                if(response != null && response.profile.invite_code != null && response.profile.charge_credits != null && cashbackUrl != null) {
                    response.profile.invite_url = cashbackUrl;

                }
                Utils.shareProfile(getContext(), response);
                break;
        }
    }

    @Override
    public void onDismissed() {
        // remove when user click
        preferences.putString("cashback_url", null);

        // An update that arrived while the cashout dialog was open is shown now, once, with the
        // flags saved by onResult.
        if(pendingUpdate) {
            pendingUpdate = false;
            Update.promptUpdate(getActivity(), noticeResponse, pendingUpdateIsUpgrade, pendingUpdateIsGooglePlay, this);
        }
    }

    public void refreshProfile() {
        // The worker exists only after onAttach ran with an activity; before that the call does
        // nothing.
        if(backgroundWorker != null) {
            backgroundWorker.execute("profile_backend.get_item", null, this);
        }
    }

    private void logoutAndRestart() {
        // Signs out of every service first, then wipes local state, and finally starts the login
        // screen.
        Facebook.logout();
        ProfileBackend.clearProfile();
        ProfileBackend.setProfileState(false);
        OneSignal.setSubscription(false);
        LockManager.stopLockScreen(getActivity());
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getContext()));
        dispatcher.cancelAll();

        Http.clearCookieTable();
        resetIntercom();
        cancelAlarms();
        AccountKit.logOut();


        // The remaining video count must be read before clear wipes preferences, so it survives
        // the logout. It is 40 when no notice has been loaded.
        int videoLimit = 40; // default value is 40
        if (noticeResponse != null) {
            videoLimit = preferences.getInt("viedo_watched_left",noticeResponse.video.limit);
        }

        // Clears every stored preference, including stored_coin, cashout details and the chat
        // registration flag, so the next user starts from defaults.
        preferences.clear();
        //restore the number of videos left
        preferences.putInt("viedo_watched_left",videoLimit);
        // Marks the next launch of the login screen as not being the first login.
        preferences.putBoolean("login.first",false);
        Bundle bundle =new Bundle();
        bundle.putBoolean("fb_interstitial", true);

        CookieManager cm = CookieManager.getInstance();
        // The callback form of cookie removal exists only from Lollipop on; older versions use the
        // deprecated synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.removeAllCookies(new ValueCallback() {
                @Override
                public void onReceiveValue(Object ignored) {
                }
            });
        } else {

            cm.removeAllCookie();
        }
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.putExtras(bundle);
        // These flags remove every existing activity of the task, so the back button cannot return
        // to the logged-out profile.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showEmulatorDialog(final NoticeResponse notice) {
        // The dialog cannot be dismissed by back or an outside tap, so the user must press OK.
        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
                .setCancelable(false)
                .setTitle(String.format(ResourcesUtil.getString(R.string.sorry), Utils.getAppName()))
                .setMessage(ResourcesUtil.getString(R.string.emulator_dialog_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // When emulators are allowed, OK only closes the dialog; otherwise it also
                        // finishes the host activity.
                        if(!notice.allow_emulator) {
                            if (getActivity() != null)
                                getActivity().finish();
                        }
                    }
                })
                .show();
    }

    private void registerOneSignal(ProfileResponse response) {
        // Turns the push subscription back on, since logoutAndRestart switches it off.
        OneSignal.setSubscription(true);

        // Tags the device with the member uid so pushes can target this user.
        OneSignal.sendTag("member_id", ""+response.profile.uid);
        // register as a member of onesignal
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String pushToken) {
                Logger.info("User:" + userId);
                oneSignalPlayerId = userId;
            }
        });
    }

    /**
     * Shows the balance text, then compares its numeric value with the last stored amount to log
     * analytics events; if the profile or coin is missing, or no context is attached, only the
     * text is updated.
     */
    private void updateCoinDisplay(String stringValue) {
        pointsText.setText(stringValue);
        // save the user's numeric coin amount for tracking in facebook analytics
        if(profileResponse == null || profileResponse.profile == null || profileResponse.profile.coin == null || getContext() == null) {
            return;
        }


        try {

            if(preferences == null) {
                preferences = new SharedPreferencesUtil(getContext());
            }

            // UK number format reads comma thousands separators and a dot decimal, so "12,345"
            // parses as 12345 and intValue drops any fraction.
            NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.UK);
            Number number = numberInstance.parse(profileResponse.profile.coin);
            int currentAmount = number.intValue();

            // retrieve from sharedpref
            if(storedCoin == 0) {
                // A stored zero means no earlier amount is known, so the first call after a reset
                // only records the value.
                storedCoin = preferences.getInt("stored_coin", 0);
            }

            // only compare when a previous amount is known
            if(storedCoin != 0) {
                // Example: stored 5000 and current 7500 give a gain of 2500 and a purchase is
                // logged; stored 5000 and current 4000 give 1000 spent credits instead.
                int differenceCurrency = currentAmount - storedCoin;
                if (differenceCurrency > 0) {
                    Logger.debug("facebook analytics logPurchase");
                    // Coins are converted at one thousand per dollar, so a gain of 2500 coins is
                    // logged as a 2.5 USD purchase.
                    BigDecimal price = BigDecimal.valueOf((float)differenceCurrency / 1000.0);
                    Currency currency = Currency.getInstance("USD");
                    Analytics.getFacebookLogger().logPurchase(price, currency);
                }

                int differenceCredit = storedCoin - currentAmount;
                if (differenceCredit > 0) {
                    Logger.debug("facebook analytics spent credit");
                    Analytics.getFacebookLogger().logEvent("fb_mobile_spent_credits", differenceCredit);
                }
            }

            // Stored both in preferences and in memory, so the next call compares against this
            // amount even after a restart.
            preferences.putInt("stored_coin", currentAmount);
            storedCoin = currentAmount;
        }
        catch(ParseException e) {
            // ignore the exception at the time being
        }
    }

    /**
     * Registers the chat user once per install, then pushes the current profile attributes to the
     * chat service on every call.
     */
    private void updateIntercomUser(final Profile profile) {
        if(getContext() == null) {
            return;
        }


        if(preferences != null) {
            // The preference, not the in-memory field, decides whether registration is needed, so
            // a flag saved by an earlier session prevents registering again.
            intercomRegistered = preferences.getBoolean("INTERCOM_REGISTERED", false);
        }

        // register if required

        if(!intercomRegistered) {

            // Registration runs on a background thread; the flag is saved only in onPostExecute,
            // so overlapping calls made before that can each start a registration.
            AsyncTask<Void, Void, Void> registerTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    UserAttributes userAttributes = new UserAttributes.Builder()
                            .withName(profile.u_name)
                            .withEmail(profile.u_mail)
                            .build();
                    Registration registration = new Registration().withUserId(String.valueOf(profile.uid)).withUserAttributes(userAttributes);
                    Intercom.client().registerIdentifiedUser(registration);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Saved only while preferences exist, and marks registration as done so later
                    // profile results skip it.
                    if(preferences != null) {
                        preferences.putBoolean("INTERCOM_REGISTERED", true);
                        intercomRegistered = true;
                    }
                }
            };

            registerTask.execute(null, null, null);
        }

        // A coin value that does not parse throws ParseException, which skips both the attribute
        // update and the pending redeem event.
        try {
            NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.UK);
            // Chooses the admin profile link prefix for the staging or production server; the
            // member uid and sid are appended below.
            String viewProfileURL = Config.useStagingServer ? "http://www.staging-host.example/admin/?ty=profile&mid=" : "http://www.admin-host.example/admin/?ty=profile&mid=";

            // Attributes can be any combination of: name, email, phone, signed_up_at or any
            // custom attributes
            UserAttributes userAttributes = new UserAttributes.Builder()
                    .withCustomAttribute("package", Utils.getPackageName())
                    .withCustomAttribute("coins", numberInstance.parse(profile.coin).intValue())
                    .withCustomAttribute("language", Utils.getLanguageCode())
                    .withCustomAttribute("gems", profile.gems)
                    .withCustomAttribute("profile", viewProfileURL + profile.uid + "&sid=" + profile.sid)
                    .withCustomAttribute("location", profile.geo.isEmpty() ? Utils.getCountryCode() : profile.geo)
                    .withCustomAttribute("impressions", profile.stats != null ? profile.stats.impression : "")
                    .withCustomAttribute("clicks", profile.stats != null ? profile.stats.click : "")
                    .withCustomAttribute("register_at", profile.joined)
                    .withCustomAttribute("player_id", oneSignalPlayerId)
                    .withEmail(profile.u_mail)
                    .build();

            // Location falls back to the device country code when the profile geo is empty, and
            // impressions and clicks become empty strings when stats are missing.
            Intercom.client().updateUser(userAttributes);
            // The redeem event is sent two seconds after the attribute update on the main thread,
            // then the static data is cleared so it is logged once.
            if(redeemData != null) {
                redeemHandler = new Handler();
                redeemRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intercom.client().logEvent("redeem", redeemData);
                        redeemData = null;
                    }
                };
                // onDestroy removes this runnable if the fragment goes away before the two seconds
                // pass.
                redeemHandler.postDelayed(redeemRunnable, 2000);

            }

        }
        catch (ParseException e) {
            // ignore
        }
    }

    /**
     * Any exception from resetting the chat client is swallowed, so logout continues regardless.
     */
    private void resetIntercom() {
        try {
            Intercom.client().reset();
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Called from logoutAndRestart; needs an attached context the first time, to fetch the
     * AlarmManager.
     */
    private void cancelAlarms() {
        if(alarmManager == null) {
            alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        }

        if(alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
        if(retryAlarmIntent != null) {
            alarmManager.cancel(retryAlarmIntent);
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the coin icon or the VIP label opens the debug dialog.
        if(view.getId() == R.id.coin || view.getId() == R.id.vip) {
            DebugDialog dialog = DebugDialog.newInstance(null);
            dialog.show(getChildFragmentManager(), "debug");
        }
    }

    /**
     * Runs the work for a task name, is called back by BackgroundWorker, and returns the Result
     * passed on to onTaskResult; an unknown name returns null.
     */
    @Override
    public Result onTask(String task, Bundle arguments) {
        switch(task) {
            case "profile_backend.get_notice":
                return noticeBackend.fetchUpdate();
            case "profile_backend.get_all_ads":
                return adBackend.fetchAllAds();
            case "profile_backend.get_item":
                // first, emit latest profile as stored in persistence layer
                final ProfileResponse response = ProfileBackend.loadProfile();
                // The stored profile is shown first so the balance appears before the network
                // fetch finishes.
                if(response != null && response.success) {
                    // Posted to the main looper so the view updates run on the main thread
                    // whichever thread calls onTask.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(response.profile != null) {
                                updateCoinDisplay(response.profile.coin);
                                coinProgressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                // then, fetch latest value again from server
                return profileBackend.fetchProfile(arguments);
            case "login_backend.logout":
                return loginBackend.logout();
            default:
        }
        return null;
    }

    /**
     * Handles each task's Result; the profile and notice branches mainly update views and queue
     * follow-up work, and each failure shows a snackbar with a retry action.
     */
    @Override
    public void onTaskResult(String task, Result result) {
        switch(task) {
            case "profile_backend.get_item":
                // A successful result can still hold a profile the server rejected; that case is
                // handled by the else branch further down.
                if(result.isSuccess()) {
                    profileResponse = (ProfileResponse) result.getData();

                    if(profileResponse != null) {


                        if(profileResponse.success) {

                            if(noticeResponse != null) {

                                //check for shutdown, then show shutdown dialog and break
                                if (noticeResponse.shutdown) {
                                    // Breaking here leaves the switch, so all later steps are
                                    // skipped, including hiding the coin spinner.
                                    Utils.showShutdownDialog(getActivity(), false);
                                    break;
                                }

                            }

                            // VIP users see the VIP label in place of the coin icon; both views
                            // open the same debug dialog.
                            if(profileResponse.profile.is_vip) {
                                vipLabel.setVisibility(View.VISIBLE);
                                coinIcon.setVisibility(View.GONE);
                            } else {
                                coinIcon.setVisibility(View.VISIBLE);
                                vipLabel.setVisibility(View.GONE);
                            }

                            // ok valid user, register for onesignal
                            registerOneSignal(profileResponse);

                            // register for intercom
                            if(profileResponse.profile.intercom) {
                                // A profile with chat enabled updates the chat user; otherwise any
                                // earlier chat session is reset.
                                updateIntercomUser(profileResponse.profile);
                            } else {
                                resetIntercom();
                            }


                            // Shows the cashout proof dialog if one is stored and the screen is
                            // not paused.
                            showCashoutDialog();



                            try {
                                NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.UK);

                                Number number = numberInstance.parse(profileResponse.profile.coin);
                                int currentAmount = number.intValue();

                                number = numberInstance.parse(profileResponse.profile.default_referrer_coin);
                                int referAmount = number.intValue();

                                // A value below zero means no referral setting is stored, so the
                                // server's value is saved only the first time it is present and is
                                // not overwritten later.
                                if(preferences.getInt("enable_referral", -1) < 0) {
                                    if (profileResponse.profile.enable_referral_sdk != null) {
                                        preferences.putInt("enable_referral", profileResponse.profile.enable_referral_sdk.intValue());
                                    }
                                }

                                // a referred user has reach 'default_referrer_coin' amount
                                if(currentAmount >= referAmount && getContext() != null) {
                                    // Example: coin "1,200" and default_referrer_coin "1,000" give
                                    // 1200 >= 1000, so install data is uploaded, with the referral
                                    // flag true only when the stored setting is 1.
                                    Ad.uploadInstallData(getContext(), preferences.getInt("enable_referral", -1) == 1);
                                }

                                // Routes referral tracking results to onTorvitoComplete and
                                // onTorvitoError.
                                TorvitoAdTrackingService.setServiceListener(this);


                            }
                            catch(ParseException e) {
                                // ignore;
                            }

                            // refresh offer tab
                            OfferTabFragment offerTabFragment = (OfferTabFragment) adapter.getActiveFragment(ProfileAdapter.OFFER_TAB);
                            // Each tab is refreshed only if the adapter reports an active fragment
                            // for it.
                            if(offerTabFragment != null) {
                                offerTabFragment.loadData(getActivity());
                            }

                            // refresh history tab
                            ProfileHistoryTabFragment historyTabFragment = (ProfileHistoryTabFragment) adapter.getActiveFragment(ProfileAdapter.HISTORY_TAB);
                            if(historyTabFragment != null) {
                                historyTabFragment.refresh();
                            }



                            // update coin balance
                            updateCoinDisplay(profileResponse.profile.coin);


                            // Uses the uid of the first profile received for the rewarded video
                            // mediation settings.
                            if(!moPubInitialized && getActivity() != null) {
                                MoPubRewardedVideos.initializeRewardedVideo(getActivity(), new ChartboostRewardedVideo.ChartboostMediationSettings(String.valueOf(profileResponse.profile.uid)));
                                moPubInitialized = true;
                            }


                            // open the tab or screen requested by the action page
                            if(ProfileActivity.pendingPage !=null && !ProfileActivity.pendingPage.isEmpty()){
                                // A page request is acted on once and then cleared; names not
                                // listed below are cleared without any action.
                                String page=ProfileActivity.pendingPage;

                                switch (page) {
                                    case "redeem":
                                        viewPager.setCurrentItem(adapter.getTabIndex("redeem"), true);
                                        break;
                                    case "luckyDraw":
                                        viewPager.setCurrentItem(adapter.getTabIndex("redeem"), true);
                                        Intent intent = new Intent(getContext(), LuckyDrawActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        break;
                                    case "gigs":
                                        viewPager.setCurrentItem(adapter.getTabIndex("offer"), true);
                                        Intent gigsIntent = new Intent(getContext(), GigsActivity.class);
                                        gigsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(gigsIntent);
                                        break;
                                    case "offer":
                                        viewPager.setCurrentItem(adapter.getTabIndex("offer"), true);
                                        break;
                                    case "history":
                                        viewPager.setCurrentItem(adapter.getTabIndex("history"), true);
                                        break;
                                    case "invite":
                                        viewPager.setCurrentItem(adapter.getTabIndex("invite"), true);
                                        break;
                                    case "community":
                                        viewPager.setCurrentItem(adapter.getTabIndex("community"), true);
                                        break;
                                    case "video":
                                        viewPager.setCurrentItem(adapter.getTabIndex("offer"), true);
                                        startActivity(new Intent(getContext(), PassiveVideoActivity.class));
                                        break;
                                    case "faq":
                                        Intent faqIntent = new Intent(getContext(), WebviewActivity.class);
                                        faqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        faqIntent.putExtra("webview.type.page", "faq.page");
                                        startActivity(faqIntent);
                                        break;
                                }
                                //clearing data if there is any action page type
                                ProfileActivity.pendingPage =null;

                            }
                        } else {
                            // The server rejected this profile: its message stays on screen and
                            // the session is wiped after five seconds.
                            Snackbar.make(container, profileResponse.message, Snackbar.LENGTH_INDEFINITE).show();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    logoutAndRestart();
                                }
                            }, 5000);
                        }
                    }


                } else {
                    // The retry action re-runs the profile fetch with no arguments.
                    if(getContext() != null) {
                        Snackbar.make(container, result.getMessage(), Snackbar.LENGTH_INDEFINITE)
                                .setAction(moo.locker.R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        backgroundWorker.execute("profile_backend.get_item", null, ProfileFragment.this);
                                    }
                                }).show();
                    }
                }

                // Reached after every branch except the shutdown break, so the spinner is hidden
                // whether the fetch succeeded or failed.
                coinProgressBar.setVisibility(View.GONE);
                break;
            case "profile_backend.get_notice":
                if(result.isSuccess()) {
                    // Each notice replaces the previous one, so later update prompts and logout
                    // use the newest values.
                    noticeResponse = (NoticeResponse) result.getData();
                    if(noticeResponse != null) {

                        // On an emulator the dialog is shown and the method returns, so the
                        // uninstall check, update check, profile refresh and tab setup are all
                        // skipped even when emulators are allowed.
                        if (BuildInfo.isEmulator()) {
                            showEmulatorDialog(noticeResponse);
                            return;
                        }

                        // Only the first listed package that is installed gets a dialog; the
                        // method then returns, skipping the update check and profile refresh.
                        if(noticeResponse.uninstall != null) {
                            for(String pkgName : noticeResponse.uninstall) {
                                if(Utils.isApplicationInstalled(pkgName)) {
                                    Update.showUninstallDialog(getContext(), pkgName);
                                    return;
                                }
                            }
                        }

                        // The update check reports back through onResult, which may defer the
                        // prompt.
                        Update.checkUpdate(getContext(), noticeResponse, this);

                        // refresh profile
                        if(ProfileBackend.hasProfile()) {
                            refreshProfile();
                        }

                        // When the adapter reports that showInviteTab changed the tabs, equal tab
                        // widths and tab views are applied again, because the tab set changed.
                        if(noticeResponse.allow_invite) {
                            if (adapter.showInviteTab(ProfileAdapter.INVITE_TAB)) {
                                tabLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                            View tabView = slidingTabStrip.getChildAt(i);
                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                                            layoutParams.weight = 1;
                                            tabView.setLayoutParams(layoutParams);
                                        }
                                    }
                                });

                                adapter.inflateTabViews(tabLayout, getContext());
                            }

                        }
                        // Casts the host to ProfileActivity, so this fragment assumes that
                        // activity hosts it.
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            ((ProfileActivity) getActivity()).configureLockscreen(noticeResponse.lockscreen_app_priority, noticeResponse.allow_lockscreen_app_priority);
                        }
                    }
                }else {
                    if(getContext() != null) {
                        Snackbar.make(container, result.getMessage(), Snackbar.LENGTH_INDEFINITE)
                                .setAction(moo.locker.R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        backgroundWorker.execute("profile_backend.get_notice", null, ProfileFragment.this);
                                    }
                                }).show();
                    }
                }

                break;
            case "login_backend.logout" :
                if(result.isSuccess()) {

                    // The restart is delayed three seconds after a successful server logout, and
                    // onDestroy cancels it if the fragment is destroyed first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logoutAndRestart();
                        }
                    }, 3000);

                } else { // error
                    // Still logged in, so resumes refresh again.
                    loggedOut = false;

                    // first disable progress dialog
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // Dismissed and cleared so a later logout attempt starts with no dialog.
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // and finally, show something
                    Utils.showSnackbar(result.isSuccess() ? ResourcesUtil.getString(R.string.logout_success) : ResourcesUtil.getString(R.string.logout_error), container);
                    ProfileBackend.setProfileState(!result.isSuccess());
                }
                break;
        }
    }

    @Override
    public void onProgress(int current, int total, boolean isUpgrade) {
        // do nothing
    }

    /**
     * A successful update check prompts at once only when no cashout URL is loaded and the screen
     * is not paused; otherwise the flags are saved and onDismissed shows the prompt when the
     * cashout dialog closes.
     */
    @Override
    public void onResult(boolean success, boolean isUpgrade, boolean isGooglePlay) {
        if (success && cashbackUrl == null && !paused) {
            Update.promptUpdate(getActivity(), noticeResponse, isUpgrade, isGooglePlay, this);
        } else if(success) {
            pendingUpdateIsUpgrade = isUpgrade;
            pendingUpdateIsGooglePlay = isGooglePlay;
            pendingUpdate = true;
        }
    }

    /**
     * Asks the host to reload once the update prompt is closed.
     */
    @Override
    public void onUpdateDismissed() {
        if(parentListener != null) {
            parentListener.onRefreshRequested();
        }
    }

    /**
     * Tracking succeeded, so no retry is needed.
     */
    @Override
    public void onTorvitoComplete(String memberId) {
        preferences.putBoolean("RETRY_TRACKING", false);
    }

    /**
     * Logs the failure with the member uid, or 0 when no profile has loaded, and flags tracking
     * for a retry.
     */
    @Override
    public void onTorvitoError(String errorMsg) {
        Analytics.trackEvent("Referral", "tracking url", "member:"+(profileResponse != null ? profileResponse.profile.uid : 0)+", error:"+errorMsg);
        preferences.putBoolean("RETRY_TRACKING", true);
    }

    /**
     * Switches the page and hides that tab's badge; hiding also stores when the badge may show
     * again.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        setTabBadge(tab.getPosition(), false, null);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Casts the host to AppCompatActivity and makes this toolbar its action bar with the title
     * hidden.
     */
    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(moo.locker.R.id.profile_toolbar);
        // assuming every activity inherit from AppCompatActivity
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar bar = activity.getSupportActionBar();
        if(bar != null)
            bar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Shows the cashout proof dialog once per stored image, with optional earnings text built from
     * the stored cashout details.
     */
    private void showCashoutDialog() {
        cashbackImage = preferences.getString("cashback_image", null);
        cashbackUrl = preferences.getString("cashback_url", null);

        String cashbackName = preferences.getString("cashout_name", null);
        String cashoutCoins = preferences.getString("cashout_coins", null);
        String cashoutGems = preferences.getString("cashout_gem", null);


        // Needs a live activity, a stored image and an unpaused screen; otherwise nothing is
        // cleared and the dialog can appear on a later call.
        if (getActivity() != null && !getActivity().isFinishing() && cashbackImage != null && !paused) {
            // build arguments
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_cashout");
            bundle.putString("cashout_image_url", cashbackImage);
            // A cashout link makes the image fill the dialog width.
            bundle.putBoolean("cashout_image_fill_parent", cashbackUrl != null);

            if(cashbackName != null) {

                String earnText = null;
                // Coins take precedence over gems; if neither is stored the earnings text is null.
                if(cashoutCoins != null) {
                    earnText = cashoutCoins + " "+ ResourcesUtil.getString(R.string.coin);
                } else if(cashoutGems != null) {
                    earnText = cashoutGems + " "+ ResourcesUtil.getString(R.string.gem);
                }
                // Needs profileResponse already set; the third value is the gem total, for example
                // a referral_gem of 5 and 3 steps give 15.
                String words = String.format(ResourcesUtil.getString(R.string.cashout_dialog_content), cashbackName, earnText, profileResponse.profile.referral_gem * profileResponse.profile.referral_gem_steps, profileResponse.profile.lifetime_earned);
                if(words != null) {
                    bundle.putString("dialog_content", words);
                }

                // clear the stored cashout details once shown
                preferences.putString("cashout_name", null);
                // Only the name and coins are cleared here; cashback_url stays until the dialog is
                // dismissed.
                preferences.putString("cashout_coins", null);

            }

            MooDialog dialog = MooDialog.newInstance(this, bundle);
            dialog.show(getFragmentManager(), "cashout_proof_dialog");

            // Clearing the image means the next call finds no image and shows no dialog until a
            // new one is stored.
            preferences.putString("cashback_image", null);

        }
    }

    /**
     * Maps a tab name to its index through the adapter, then shows or hides that tab's badge.
     */
    public void setTabBadgeByName(String name, boolean show, String preferencesKey) {
        setTabBadge(adapter.getTabIndex(name), show, preferencesKey);
    }

    /**
     * Showing a badge stores its preferences key in the view tag; hiding it later writes the next
     * Tuesday at 10:00 under that key, so a badge with no key is hidden without storing anything.
     */
    private void setTabBadge(int index, boolean show, String preferencesKey) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if(tab != null && tab.getCustomView() != null) {
            View view = tab.getCustomView().findViewById(R.id.badgeCotainer);
            if(view != null) {
                if (show) {
                    view.setVisibility(View.VISIBLE);
                    view.setTag(preferencesKey);
                } else {
                    // hide the view, then store the next tuesday as the time to show it again
                    if(view.getVisibility() == View.VISIBLE && view.getTag() != null) {
                        // Acts only on a badge that is visible and has a key, so repeated tab
                        // selections do not move the stored time.
                        view.setVisibility(View.GONE);

                        // -- CALC NEXT TUESDAY --
                        Calendar cal = Utils.getCalendarFromSeconds(Utils.getNowSeconds());
                        // Moves forward one day at a time until Tuesday; on a Wednesday this adds
                        // six days, and on a Tuesday the loop does not run.
                        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) {
                            Logger.debug("add one day");
                            cal.add(Calendar.DATE, 1);
                        }

                        // we have TUESDAY, set the time to 10AM
                        cal.set(Calendar.HOUR_OF_DAY, 10);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);

                        // On a Tuesday after 10:00, say 15:00, the time just set is already past,
                        // so a week is added and the next Tuesday is used.
                        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && Utils.getCalendarFromSeconds(Utils.getNowSeconds()).after(cal)) {
                            // we shift to the next week
                            cal.add(Calendar.DATE, 7);
                        }

                        Long nextTuesdayMillis = cal.getTimeInMillis();

                        if(preferences == null) {
                            preferences = new SharedPreferencesUtil(getContext());
                        }

                        // The time is stored in milliseconds under the key taken from the badge
                        // tag.
                        preferences.putLong((String) view.getTag(), nextTuesdayMillis);
                    }
                }
            }



        }
    }
}
