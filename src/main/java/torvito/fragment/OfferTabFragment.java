/*
 * Shows a grid of offers and fills it from background tasks: offers, gig tasks, affiliates and
 * native ads, bound into OfferAdapter together with the cached notice and profile. Each task name
 * is matched twice, once in onTask, which makes the backend call, and once in onTaskResult, which
 * applies the Result; several results then start further tasks, such as a gem claim refetching the
 * profile, which reschedules the daily gem alarm. Adapter click callbacks usually show a one-time
 * MooDialog first, keeping the choice in fields such as pendingAd, selectedAd, thirdPartyIndex or
 * the gigs pair, and onConfirmed resumes from those fields. The refresh spinner is driven by
 * pendingRequests, which loadData raises per counted load and onLoadFinished lowers.
 * onActivityCreated must have built the worker before loadData or claimGem run, since both call
 * execute on it.
 */
package torvito.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CustomGridLayoutManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.activity.GigsActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.layout.OfferSpanSizeLookup;
import torvito.adapter.model.OfferAdTall;
import torvito.backend.AdBackend;
import torvito.backend.GigsBackend;
import torvito.backend.InstallStepBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.Affiliate;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Ad;
import torvito.common.Update;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.MooDialog;
import torvito.receiver.DailyGemReceiver;
import torvito.service.HeadRequestService;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.facebook.ads.NativeAd;
import com.moolocker.R;
import com.onesignal.OneSignal;
import com.onesignal.OSPermissionSubscriptionState;
import com.trialpay.android.Trialpay;

import io.intercom.android.sdk.Intercom;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import moo.locker.util.AppUtils;

public class OfferTabFragment extends Fragment implements View.OnClickListener,
        OfferAdapter.Listener, Ad.NativeAdsListener, BackgroundWorker.Callbacks, MooDialog.Listener{
    /**
     * Holds the backends under string keys and runs tasks by name; each backend is looked up by
     * its key before a new one is created and stored.
     */
    private BackgroundWorker backgroundWorker;
    private AdBackend adBackend;
    private ProfileBackend profileBackend;
    private GigsBackend gigsBackend;
    private InstalledBackend installedBackend;
    private InstallStepBackend installStepBackend;

    private RelativeLayout container;
    private RecyclerView recyclerView;
    private OfferAdapter adapter;

    private SharedPreferencesUtil prefs;

    /**
     * Set only in loadData from the cached profile; profiles fetched later are handed to the
     * adapter but never stored here.
     */
    private ProfileResponse profileResponse;
    /**
     * Set to null on the fetch task right after fetchAds returns and filled again in onTaskResult,
     * so until then the scroll listener has nothing to rebind.
     */
    private AdsResponse adsResponse;
    private AffiliatesResponse affiliatesResponse;
    private GigsCatResponse[] gigsCategories;
    private NoticeResponse noticeResponse;
    /**
     * The card whose skip is in progress; its loading indicator is turned on when tracking starts
     * and off when the skip post returns.
     */
    private OfferAdTall tallOffer;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Kept from onAffiliateClick for runThirdPartyAction, which opens its click_url when the index
     * is not 1, 2 or 3.
     */
    private Affiliate selectedAffiliate;
    private torvito.backend.model.Ad selectedAd;
    /**
     * Partner chosen in onPartnerClick, held while the third-party dialog is open;
     * runThirdPartyAction resets it to 0.
     */
    private int thirdPartyIndex;
    /**
     * With gigsProvider, holds the gig task picked while the gigs dialog is open; openGigs clears
     * both.
     */
    private String gigsTid;
    private String gigsProvider;

    /**
     * Filled from the profile uid in loadData; the PeanutLabs and Adscend actions do nothing while
     * it is null.
     */
    private String userId;

    private PendingIntent dailyGemIntent;
    private AlarmManager alarmManager;

    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    /**
     * Set when the offer fetch fails, so the snackbar's retry action refetches only after a
     * failure.
     */
    private boolean offersFailed;
    /**
     * Suppresses the success snackbar for the claim made right after registration; reset once a
     * claim succeeds.
     */
    private boolean silentClaim = false;
    private boolean unusedFlag = false;
    /**
     * Set in onPause and onSaveInstanceState, cleared in onResume; most dialogs are held back
     * while it is set, since committing a DialogFragment after state is saved throws an
     * IllegalStateException.
     */
    private boolean paused;
    /**
     * False when offers arrived mid-scroll and were not bound; the scroll listener binds them once
     * scrolling stops.
     */
    private boolean adsDisplayed;
    private boolean scrolling;

    /**
     * Number of loads still outstanding for the refresh spinner; it can drop below zero when
     * uncounted fetches finish.
     */
    private int pendingRequests;
    /**
     * The ad tapped last; the install dialogs act on it once confirmed.
     */
    private torvito.backend.model.Ad pendingAd;
    /**
     * Delays the double-coin dialog; cancelled in onPause and onDestroy.
     */
    private Timer doubleCoinTimer;

    /**
     * Always gives the fragment an arguments bundle, an empty one when null is passed.
     */
    public static OfferTabFragment newInstance(Bundle args) {
        OfferTabFragment fragment = new OfferTabFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offer_tab, container, false);
        this.container = (RelativeLayout) rootView.findViewById(R.id.container);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);
        adapter = new OfferAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        // The grid has 12 spans, and OfferSpanSizeLookup tells the manager how many of them each
        // adapter item takes.
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(getContext(), 12);
        layoutManager.setSpanSizeLookup(new OfferSpanSizeLookup(adapter));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // AbsListView's SCROLL_STATE_IDLE and RecyclerView's SCROLL_STATE_IDLE are both 0,
                // so this matches the moment the list comes to rest.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    // Offers that arrived during a scroll are bound here, once all three responses
                    // and the adapter exist.
                    if (!adsDisplayed && adsResponse != null && profileResponse != null &&
                            noticeResponse != null && adapter != null) {
                        adapter.setData(adsResponse, profileResponse, noticeResponse);
                        adsDisplayed = true;
                    }
                } else {
                    scrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Views of type 0 are never kept in the pool, so each one is inflated fresh rather than
        // reused.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // The spinner starts on and stays on until onLoadFinished brings the count to zero or
        // below.
        refreshLayout.setRefreshing(true);
        refreshLayout.setColorSchemeResources(R.color.primary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh hands the reload to the parent fragment, which is cast to
                // ProfileFragment.
                if (getActivity() != null && getParentFragment() != null) {
                    ((ProfileFragment) getParentFragment()).refreshProfile();
                }
            }
        });
        prefs = new SharedPreferencesUtil(getContext());
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null check makes the setup run once per fragment instance; onDestroy sets the worker
        // back to null.
        if (backgroundWorker == null) {
            backgroundWorker = new BackgroundWorker(getActivity());

            adBackend = (AdBackend) backgroundWorker.get("ad_backend.offer");
            if (adBackend == null) {
                adBackend = new AdBackend();
                backgroundWorker.put("ad_backend.offer", adBackend);
            }

            profileBackend = (ProfileBackend) backgroundWorker.get("profile_backend.offer");
            if (profileBackend == null) {
                profileBackend = new ProfileBackend(getContext());
                backgroundWorker.put("profile_backend.offer", profileBackend);
            }

            gigsBackend = (GigsBackend) backgroundWorker.get("gigs_backend.offer");
            if (gigsBackend == null) {
                gigsBackend = new GigsBackend(getContext());
                backgroundWorker.put("gigs_backend.offer", gigsBackend);
            }

            installedBackend = (InstalledBackend) backgroundWorker.get("installed_backend");
            if (installedBackend == null) {
                installedBackend = new InstalledBackend();
                backgroundWorker.put("installed_backend", installedBackend);
            }

            installStepBackend = (InstallStepBackend) backgroundWorker.get("install_step_backend");
            if (installStepBackend == null) {
                installStepBackend = new InstallStepBackend();
                backgroundWorker.put("install_step_backend", installStepBackend);
            }

            // The first task queued refreshes install steps; its onTask branch returns a null
            // result.
            backgroundWorker.execute("install_step_backend.get_apps_install_step", null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Trialpay.onResume(getActivity());
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marking paused here as well holds dialogs back from the moment state is saved, whichever
        // of this and onPause runs first.
        paused = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Trialpay.onPause();
        paused = true;
        // Only cancels, so no double-coin dialog appears after pausing; the field keeps the
        // cancelled timer.
        if (doubleCoinTimer != null) {
            doubleCoinTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (doubleCoinTimer != null) {
            doubleCoinTimer.cancel();
            doubleCoinTimer = null;
        }
        if (backgroundWorker != null) {
            // Drops the adapter entry and the offer-tab ad and profile backends; the gigs,
            // installed and install-step entries stay in the worker.
            backgroundWorker.remove("offer_wall_adapter");
            backgroundWorker.remove("ad_backend.offer");
            backgroundWorker.remove("profile_backend.offer");
            backgroundWorker = null;
        }
        if (adapter != null) {
            // Releasing and nulling the adapter makes later task results skip every adapter update
            // behind their null checks.
            adapter.releaseResources();
            adapter = null;
        }
    }

    @Override
    public Result onTask(String task, Bundle data) {
        Result result = null;
        switch (task) {
            case "ad_backend.get_offers":
                // Recreates and stores the ad backend if it is missing when an offer fetch runs.
                if (adBackend == null) {
                    adBackend = new AdBackend();
                    backgroundWorker.put("ad_backend.offer", adBackend);
                }
                result = adBackend.fetchAds();
                adsResponse = null;
                break;
            case "profile_backend.update_gem":
                // Without a cached profile no claim is sent and the result stays null, which
                // onTaskResult treats as a failed claim.
                if (profileResponse != null) {
                    result = profileBackend.requestGemUpdate(profileResponse.profile.claim_gem);
                }
                break;
            case "profile_backend.get_item":
                result = profileBackend.fetchProfile(null);
                break;
            case "gigs_backend.get_tasks":
                result = gigsBackend.fetchTasks();
                break;
            case "installed_backend.get_item":
                // Posts the ad picked in onSkipAd with the current time in seconds.
                result = InstalledBackend.postSkippedApp(selectedAd, AppUtils.getNowSeconds());
                break;
            case "profile_backend.double_coin":
                // Reads the start link that showDoubleCoinDialog put into the bundle.
                result = profileBackend.updateGem(data.getString("double_coin_url"));
                break;
            case "install_step_backend.get_apps_install_step":
                installStepBackend.refreshInstallSteps();
                break;
            case "ad_backend.get_affiliates":
                result = adBackend.fetchAffiliates();
                break;
        }
        return result;
    }

    @Override
    public void onTaskResult(String task, Result result) {
        switch (task) {
            case "ad_backend.get_offers":
                if (result.isSuccess()) {
                    adsResponse = (AdsResponse) result.getData();
                    if (adapter == null) {
                        if (getActivity() != null) {
                            adapter = new OfferAdapter(getActivity(), this);
                        }
                    }
                    // Binding is put off while the list scrolls; adsDisplayed false tells the
                    // scroll listener to bind on idle.
                    if (!scrolling && adapter != null) {
                        adapter.setData(adsResponse, profileResponse, noticeResponse);
                        adsDisplayed = true;
                    } else {
                        adsDisplayed = false;
                    }
                    // An empty offer list while torvito is enabled is logged with the server's
                    // reason. A non-empty list leads to the double-coin check instead.
                    if (adsResponse != null && adsResponse.ads != null && adsResponse.ads.length == 0) {
                        if (noticeResponse != null && noticeResponse.torvito != null &&
                                noticeResponse.torvito.enable == true) {
                            Map<String, String> metaData = new HashMap<>();
                            metaData.put("reason", adsResponse.ads_reason);
                            Intercom.client().logEvent("no_torvito_ad", metaData);
                            // Shown at most once: the flag is written before the dialog is shown
                            // and is checked here.
                            if (prefs != null && !prefs.getBoolean("dialog_no_app_offer", false)
                                    && getActivity() != null && !getActivity().isFinishing() && !paused) {
                                prefs.putBoolean("dialog_no_app_offer", true);
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_type", "dialog_no_app_offer");
                                MooDialog dialog = MooDialog.newInstance(this, bundle);
                                dialog.show(getActivity().getSupportFragmentManager(), "no_app_offer_dialog");
                            }
                        }
                    } else if (adsResponse != null && adsResponse.ads != null && adsResponse.ads.length > 0) {
                        showDoubleCoinDialog();
                    }
                } else {
                    // The snackbar uses this fragment as its action listener, so tapping retry
                    // reaches onClick, which refetches while this flag is set.
                    offersFailed = true;
                    Snackbar.make(container, result.getMessage(), Snackbar.LENGTH_LONG)
                            .setAction(R.string.try_again, this).show();
                }
                // Runs on both success and failure so the spinner never waits on a failed fetch.
                onLoadFinished();
                break;
            case "profile_backend.update_gem":
                // A null result means no claim was sent, because no cached profile existed.
                if (result != null && result.isSuccess() && ((Response) result.getData()).success) {
                    if (!silentClaim) {
                        Utils.showActivitySnackbar(ResourcesUtil.getString(R.string.claim_gem), getActivity());
                    }
                    // Refetches the profile so the adapter shows the new gem state after a claim.
                    backgroundWorker.execute("profile_backend.get_item", null, this);
                    silentClaim = false;
                } else {
                    Utils.showActivitySnackbar(ResourcesUtil.getString(R.string.fail_claim_gem), getActivity());
                }
                break;
            case "profile_backend.get_item":
                if (result.isSuccess()) {
                    ProfileResponse response = (ProfileResponse) result.getData();
                    // The fetched profile goes to the adapter only; the alarm is rescheduled on
                    // any successful call, even when the response flag is false.
                    if (response.success && adapter != null) {
                        adapter.clearMisc();
                        adapter.setData(adsResponse, response, noticeResponse);
                    }
                    scheduleDailyGem();
                }
                break;
            case "gigs_backend.get_tasks":
                if (result.isSuccess()) {
                    gigsCategories = (GigsCatResponse[]) result.getData();
                    if (adapter != null) {
                        adapter.setGigsCategories(gigsCategories);
                    }
                }
                onLoadFinished();
                break;
            case "installed_backend.get_item":
                // Whatever the skip post returned, the card's loader is hidden and the offers are
                // fetched again.
                if (tallOffer != null) {
                    tallOffer.setLoadingVisible(false);
                }
                // This fetch is not added to pendingRequests, so its onLoadFinished takes the
                // count below zero, which the <= 0 check still treats as done.
                backgroundWorker.execute("ad_backend.get_offers", null, OfferTabFragment.this);
                break;
            case "profile_backend.double_coin":
                // A successful double-coin call refreshes the whole profile through the parent
                // fragment.
                if (result.isSuccess() && ((Response) result.getData()).success) {
                    ((ProfileFragment) getParentFragment()).refreshProfile();
                }
                break;
            case "ad_backend.get_affiliates":
                if (result.isSuccess()) {
                    affiliatesResponse = (AffiliatesResponse) result.getData();
                    // An empty or missing affiliate list leaves the adapter's affiliates as they
                    // were.
                    if (adapter != null && affiliatesResponse.affiliates != null &&
                            affiliatesResponse.affiliates.length > 0) {
                        adapter.setAffiliates(affiliatesResponse);
                    }
                }
                break;
        }
    }

    /**
     * Schedules the double-coin dialog when the profile carries double-bonus data marked
     * available, push permission is enabled and the activity is live and not paused; the dialog
     * appears 10 seconds later (10*1000 ms).
     */
    private void showDoubleCoinDialog() {
        OSPermissionSubscriptionState oneSignalState = OneSignal.getPermissionSubscriptionState();
        if (profileResponse != null && profileResponse.profile != null && profileResponse.profile.double_bonus_dialog != null
                && oneSignalState.getPermissionStatus().getEnabled()) {
            boolean available = profileResponse.profile.double_bonus_dialog.available;
            boolean noNetwork = Utils.getNetworkStatus().equals("none");
            if (getActivity() != null && !getActivity().isFinishing()
                    && !paused && available && noNetwork) {
                doubleCoinTimer = new Timer();
                doubleCoinTimer.schedule(new TimerTask() {
                    public void run() {
                        // The timer's thread hands over to the main thread, where the fragment
                        // may since have paused or left its activity.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // isAdded guards getFragmentManager and the worker, which no
                                // longer match a live activity once the fragment is detached.
                                if (!paused && isAdded()) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("dialog_type", "dialog_double_coin");
                                    MooDialog.newInstance(OfferTabFragment.this, bundle).show(getFragmentManager(), "double_coin_dialog");
                                    // The profile's start link goes into the bundle given to
                                    // restart, where the double_coin task reads it in onTask.
                                    bundle.putString("double_coin_url", profileResponse.profile.double_bonus_dialog.start_link);
                                    backgroundWorker.restart("profile_backend.double_coin", bundle, OfferTabFragment.this);
                                }
                            }
                        });
                    }
                }, 10*1000);
            }
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm for DailyGemReceiver at now plus gem_reset_duration
     * seconds; a duration of 86400 fires a day later, while 0 or less fires at once.
     */
    private void scheduleDailyGem() {
        Intent intent = new Intent(getContext(), DailyGemReceiver.class);

        // A fixed request code and Intent give an equal PendingIntent on every call, so
        // AlarmManager.set replaces the earlier alarm instead of adding one.
        dailyGemIntent = PendingIntent.getBroadcast(getContext(), 333333, intent, 0);
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Uses the cached profile, not the one just fetched, and needs its profile object present.
        ProfileResponse profile = ProfileBackend.loadProfile();
        if (profile.profile.gem_reset_duration > 0) {
            calendar.add(Calendar.SECOND, profile.profile.gem_reset_duration);
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), dailyGemIntent);
    }

    /**
     * Requires selectedAd, set in onSkipAd, for both the skip post and the tracking URL given to
     * HeadRequestService.
     */
    private void startTrackingService() {
        if (tallOffer != null) {
            tallOffer.setLoadingVisible(true);
        }
        // restart is used so a repeat skip reruns the post; its result hides the loader again and
        // refetches offers.
        backgroundWorker.restart("installed_backend.get_item", null, this);
        Intent serviceIntent = new Intent(getContext(), HeadRequestService.class);
        serviceIntent.putExtra("tracking_url", selectedAd.tracking_link);
        getContext().startService(serviceIntent);
    }

    @Override
    public void onSpin(boolean dailyGemStatus) {
        NoticeResponse notice = NoticeBackend.getCachedUpdate();
        if (dailyGemStatus) {
            backgroundWorker.execute("profile_backend.update_gem", null, this);

            if (!prefs.getBoolean("dialog_gem", false) && !paused) {
                Bundle bundle = new Bundle();
                // dialog_gem_ready false tells the dialog that daily gems are turned off in the
                // cached notice.
                if (notice != null && !notice.allow_daily_gem) {
                    bundle.putBoolean("dialog_gem_ready", false);
                }
                bundle.putString("dialog_type", "dialog_gem");
                MooDialog.newInstance(this, bundle).show(getActivity().getSupportFragmentManager(), "gem_dialog");
            }
        } else if (!paused) {
            Bundle bundle = new Bundle();
            if (notice != null && !notice.allow_daily_gem) {
                bundle.putBoolean("dialog_gem_ready", false);
            }
            bundle.putString("dialog_type", "dialog_gem");
            MooDialog.newInstance(this, bundle).show(getActivity().getSupportFragmentManager(), "gem_dialog");
        }
    }

    @Override
    public void onWatchVideo() {
        Intent intent = new Intent(getContext(), PassiveVideoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAdClick(torvito.backend.model.Ad ad) {
        pendingAd = ad;

        if (!paused) {
            // Dialogs are tried in order: low performance for flagged ads until seen, the install
            // dialog until seen, then install steps when steps exist for the ad's uniqid;
            // otherwise the ad opens directly.
            if (pendingAd.low_performance && !prefs.getBoolean("dialog_low_performance", false)) {
                Bundle bundle = new Bundle();
                bundle.putString("dialog_type", "dialog_low_performance");
                MooDialog dialog = MooDialog.newInstance(this, bundle);
                dialog.show(getActivity().getSupportFragmentManager(), "low_performance_dialog");
            }
            else if (!prefs.getBoolean("dialog_install", false)) {
                Bundle bundle = new Bundle();
                bundle.putString("dialog_type", "dialog_install");
                bundle.putString("dialog_content", ad.uniqid);
                MooDialog dialog = MooDialog.newInstance(this, bundle);
                dialog.show(getActivity().getSupportFragmentManager(), "install_dialog");
            } else if (InstallStepBackend.hasInstallStepLang(ad.uniqid)) {
                Bundle bundle = new Bundle();
                bundle.putString("dialog_type", "dialog_install_step");
                bundle.putString("dialog_content", ad.uniqid);
                MooDialog dialog = MooDialog.newInstance(this, bundle);
                dialog.show(getActivity().getSupportFragmentManager(), "install_step_dialog");
            } else {
                Ad.handleAdClick(getActivity(), ad, ad.tracking_link, true);
            }
        }
    }

    @Override
    public void onSkipAd(OfferAdTall offer) {
        selectedAd = offer.getAd();
        tallOffer = offer;
        if (!prefs.getBoolean("dialog_skip_ad", false)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_skip_ad");
            MooDialog dialog = MooDialog.newInstance(this, bundle);
            dialog.show(getActivity().getSupportFragmentManager(), "skip_ad_dialog");
        } else {
            startTrackingService();
        }
    }

    @Override
    public void onPartnerClick(int index) {
        thirdPartyIndex = index;
        if (!prefs.getBoolean("dialog_third_party", false)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_third_party");
            MooDialog dialog = MooDialog.newInstance(this, bundle);
            dialog.show(getActivity().getSupportFragmentManager(), "third_party_dialog");
        } else {
            runThirdPartyAction(index);
        }
    }

    @Override
    public void onAffiliateClick(Affiliate affiliate) {
        if (affiliate != null) {
            selectedAffiliate = affiliate;
            if (affiliate.instructions != null && affiliate.instructions.length() > 0) {
                String dialog = "dialog_third_party_" + affiliate.id;
                Logger.debug(dialog + ": " + (!prefs.getBoolean(dialog, false)));
                if (!prefs.getBoolean(dialog, false) && getActivity() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("dialog_type", dialog);
                    bundle.putString("dialog_title", affiliate.name);
                    bundle.putCharSequence("dialog_content", affiliate.instructions);
                    MooDialog mooDialog = MooDialog.newInstance(this, bundle);
                    mooDialog.show(getActivity().getSupportFragmentManager(), "third_party_dialog");
                    return;
                }
            }
            // Index 0 matches none of the partner cases, so runThirdPartyAction opens
            // selectedAffiliate's click URL.
            runThirdPartyAction(0);
        }
    }

    @Override
    public void onHeaderAction(int tag) {
        switch (tag) {
            case 10: // gigs
                openGigsList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onVipClick() {
        if (profileResponse == null || !profileResponse.profile.is_vip) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "redeem.type.page");
            intent.putExtra("tracking_url", Link.vipCashoutUrl);
            startActivity(intent);
        }
    }

    @Override
    public void onGigsTaskClick(String tid, String provider) {
        if (!prefs.getBoolean("dialog_gigs", false) && getActivity() != null && !getActivity().isFinishing()) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_gigs");
            gigsTid = tid;
            gigsProvider = provider;
            MooDialog dialog = MooDialog.newInstance(this, bundle);
            dialog.show(getActivity().getSupportFragmentManager(), "gigs_dialog");
        } else {
            openGigs(tid, provider);
        }
    }

    @Override
    public void onGigsCategoryClick(String category) {
        openGigsFilter(category);
    }

    @Override
    public void onMoocodeClick() {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("webview.type.page", "other_page");
            intent.putExtra("other_url", Link.codeUrl);
            intent.putExtra("webview.title", "MooCode");
            startActivity(intent);
        }
    }

    @Override
    public void onNativeAdsLoaded(NativeAd[] nativeAds) {
        if (adapter != null) {
            adapter.setNativeAds(nativeAds);
        }
    }

    @Override
    public void onClick(View v) {
        if (offersFailed) {
            offersFailed = false;
            backgroundWorker.execute("ad_backend.get_offers", null, this);
        }
    }

    @Override
    public void onConfirmed(String tag) {
        switch (tag) {
            case "dialog_skip_ad":
                if (selectedAd != null) {
                    startTrackingService();
                }
                break;
            case "dialog_install":
            case "dialog_install_step":
                if (pendingAd != null) {
                    Ad.handleAdClick(getActivity(), pendingAd, pendingAd.tracking_link, true);
                }
                break;
            // Confirming low performance continues the onAdClick order from the install dialog
            // onward.
            case "dialog_low_performance":
                if (pendingAd != null) {
                    SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
                    if (!prefs.getBoolean("dialog_install", false)){
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_type", "dialog_install");
                        bundle.putString("dialog_content", pendingAd.uniqid);
                        MooDialog dialog = MooDialog.newInstance(this, bundle);
                        dialog.show(getActivity().getSupportFragmentManager(), "install_dialog");
                    } else if (InstallStepBackend.hasInstallStepLang(pendingAd.uniqid)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_type", "dialog_install_step");
                        bundle.putString("dialog_content", pendingAd.uniqid);
                        MooDialog dialog = MooDialog.newInstance(this, bundle);
                        dialog.show(getActivity().getSupportFragmentManager(), "install_step_dialog");
                    } else {
                        Ad.handleAdClick(getActivity(), pendingAd, pendingAd.tracking_link, true);
                    }
                }
                break;
            case "dialog_third_party":
                runThirdPartyAction(thirdPartyIndex);
                break;
            case "dialog_gem":
                Update.openUrl(getContext(), "http://rewards.example/joy");
                break;
            case "dialog_gigs":
                // Both fields are null once openGigs has run, so a second confirmation opens
                // nothing.
                if (gigsTid != null && gigsProvider != null) {
                    openGigs(gigsTid, gigsProvider);
                }
                break;
        }
    }

    @Override
    public void onDismissed() {}

    /**
     * With offers and gigs both counted the count is 2; the first result leaves 1 and the spinner
     * on, the second reaches 0 and stops it.
     */
    private void onLoadFinished() {
        pendingRequests--;
        if (pendingRequests <= 0 && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Needs the worker from onActivityCreated; the result refetches the profile on success.
     */
    public void claimGem() {
        backgroundWorker.execute("profile_backend.update_gem", null, this);
    }

    /**
     * Does nothing until onCreateView has built the adapter; it resets the count, reloads the
     * cached notice and profile and starts the fetches they allow.
     */
    public void loadData(FragmentActivity activity) {
        if (adapter != null) {
            pendingRequests = 0;
            noticeResponse = NoticeBackend.getCachedUpdate();
            profileResponse = ProfileBackend.loadProfile();
            if (noticeResponse != null) {
                // When a notice exists but enables none of these features, the empty message
                // shows, no retry is offered, and the affiliate and native-ad loads are skipped by
                // the return.
                if (!(noticeResponse.torvito.enable || noticeResponse.gig.enable || noticeResponse.allow_daily_gem ||
                        noticeResponse.video.enable || noticeResponse.code.enable ||
                        noticeResponse.trialpay.enable || noticeResponse.peanutlab.enable ||
                        noticeResponse.adscendmedia.enable)) {
                    // no offers
                    retryButton.setVisibility(View.GONE);
                    errorLabel.setText(R.string.offer_tab_empty);
                    errorView.setVisibility(View.VISIBLE);
                    onLoadFinished();
                    return;
                }

                if (noticeResponse.torvito.enable) {
                    pendingRequests++;
                    backgroundWorker.execute("ad_backend.get_offers", null, this);
                }
                if (noticeResponse.gig.enable) {
                    pendingRequests++;
                    backgroundWorker.execute("gigs_backend.get_tasks", null, this);
                }
                // Binding the cached profile is synchronous, so the count goes up and straight
                // back down. For example, with torvito and gigs enabled the count goes 2 → 3 → 2,
                // and the spinner waits for both fetches.
                if (profileResponse != null && adapter != null) {
                    pendingRequests++;
                    adapter.setData(adsResponse, profileResponse, noticeResponse);
                    onLoadFinished();
                }
                if (profileResponse != null && profileResponse.profile != null) {
                    userId = String.valueOf(profileResponse.profile.uid);
                }
                if (noticeResponse != null && noticeResponse.trialpay != null && noticeResponse.trialpay.enable) {
                    Ad.initTrialpay(getActivity(), userId);
                }
            }
            // Affiliates load whether or not a notice exists and are not counted in
            // pendingRequests.
            backgroundWorker.execute("ad_backend.get_affiliates", null, this);

            if (prefs == null) {
                prefs = new SharedPreferencesUtil(activity);
            }
            // The flag is cleared before claiming, so the silent claim after registration happens
            // once.
            if (prefs.getBoolean("loginActivity.registered", false)) {
                prefs.putBoolean("loginActivity.registered", false);
                silentClaim = true;
                claimGem();
            }

            Ad.loadNativeAds(getContext(), this);
        }
    }

    /**
     * Index 1 fires the Trialpay event, 2 opens PeanutLabs and 3 opens Adscend offers, the last
     * two only with a userId; any other index opens the selected affiliate.
     */
    private void runThirdPartyAction(int index) {
        if (index == 1) {
            Ad.fireTrialpayEvent();
        } else if (index == 2) {
            if (userId != null) {
                Ad.openPeanutLabs(getContext(), userId);
            }
        } else if (index == 3) {
            if (userId != null) {
                Ad.openAdscendOffers(getActivity(), userId);
            }
        } else if (selectedAffiliate != null) {
            Utils.openWebUrl(getContext(), selectedAffiliate.click_url);
        }
        thirdPartyIndex = 0;
    }

    /**
     * The parameters are tid and provider (see onGigsTaskClick).
     */
    private void openGigs(String tid, String provider) {
        // The link is the task URL with tid appended.
        Intent intent = new Intent(getContext(), GigsActivity.class);
        intent.putExtra("gigs_link", Link.taskUrl + "tid=" + tid);
        // gigs_id is tid as a number when the provider equals the current uid, so tid "42" gives
        // 42; otherwise it is 0, and tid must then parse as an int.
        intent.putExtra("gigs_id", provider.equals(ProfileBackend.getUid()) ? Integer.parseInt(tid) : 0);
        startActivity(intent);

        // Cleared so a later gigs confirmation cannot reopen this task.
        gigsTid = null;
        gigsProvider = null;
    }

    private void openGigsFilter(String category) {
        // Passes the chosen category to GigsActivity as filter_link.
        Intent intent = new Intent(getContext(), GigsActivity.class);
        intent.putExtra("filter_link", category);
        startActivity(intent);
    }

    private void openGigsList() {
        // Opens GigsActivity with no extras, giving the unfiltered list.
        startActivity(new Intent(getContext(), GigsActivity.class));
    }
}
