/*
 * Shows the user's offer history in a swipe-to-refresh list, with an error panel that also serves
 * as the empty state. refresh() hands the "profile_backend.get_history" task to a
 * BackgroundWorker, which calls onTask to do the work and onTaskResult to deliver it. onTask makes
 * sure a notice update and a profile are cached, then fetches history, matches pending ads to
 * local SyncTable rows and schedules a sync job. It stores the data in pendingResponse and
 * pendingSyncTables. onTaskResult applies that data at once, or leaves it for the scroll listener
 * to apply when scrolling stops. Adapter and dialog callbacks open apps, claim gems, report
 * unqualified apps and open FAQ or support screens.
 */
package torvito.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import torvito.activity.PendingActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.HistoryAdapter;
import torvito.backend.InstalledBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Ad;
import torvito.common.CustomLinearLayoutManager;
import torvito.common.Update;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.dialog.MooDialog;
import torvito.service.SyncService;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.facebook.ads.NativeAd;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.moolocker.R;
import com.onesignal.OneSignal;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the adapter's listener, the native-ad load callback, the worker's task runner and the
 * receiver of dialog confirmations, so most of the behaviour is driven from outside through these
 * callbacks.
 */
public class ProfileHistoryTabFragment extends Fragment implements View.OnClickListener, HistoryAdapter.Listener, Ad.NativeAdsListener, BackgroundWorker.Callbacks, MooDialog.Listener {

    /**
     * A null args becomes an empty Bundle, so getArguments() is never null for instances made
     * here; an int under "type" selects tabType.
     */
    public static ProfileHistoryTabFragment newInstance(Bundle args) {
        ProfileHistoryTabFragment instance = new ProfileHistoryTabFragment();
        instance.setArguments(args != null ? args : new Bundle());
        return instance;
    }

    /**
     * Static, so one flag is shared by every instance. Only a tab whose tabType is -1 acts on it
     * in onResume: it clears the flag, empties the list and reloads.
     */
    private static boolean reloadPending;

    public static void setReloadPending(boolean pending) {
        reloadPending = pending;
    }

    /**
     * Stays -1 when the arguments have no "type". A value of 1 makes the tab reload on every
     * resume, and -1 decides where the not-found snackbar is shown.
     */
    private int tabType;

    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private BackgroundWorker worker;
    private ProfileBackend backend;
    /**
     * Set when refresh() runs before the adapter exists; onResume then calls refresh() again.
     */
    private boolean refreshPending;
    private FirebaseJobDispatcher jobDispatcher;
    /**
     * True while the list's scroll state is anything but idle; read by onTaskResult to decide
     * whether to apply new data now.
     */
    private boolean scrolling;
    /**
     * True when onTaskResult has already applied pendingResponse, so the idle callback does not
     * apply it a second time.
     */
    private boolean pendingApplied;
    /**
     * Filled by onTask only when the history holds at least one ad, and cleared by the scroll
     * listener once the list goes idle.
     */
    private HistoryResponse pendingResponse;
    private Map<String, SyncTable> pendingSyncTables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();

        tabType = -1;
        if (arguments != null && arguments.containsKey("type")) {
            tabType = arguments.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_history_tab, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Rows added to the list fade in over 1000 ms.
        itemAnimator.setAddDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);

        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        adapter = new HistoryAdapter(getContext(), this, tabType);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // On idle, the stashed data is applied unless onTaskResult already did so. All
                // three fields are then reset, so the next idle does not apply the same response
                // again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    if (!pendingApplied && pendingResponse != null && pendingSyncTables != null) {
                        Logger.debug("onScrollStateChanged idle updated:");
                        adapter.setData(pendingResponse, pendingSyncTables);
                    }
                    pendingApplied = false;
                    pendingResponse = null;
                    pendingSyncTables = null;
                } else {
                    scrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The spinner shows from the moment the view is built and stays until a get_history result
        // turns it off.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext()));

        // Reuses the ProfileBackend that the worker keeps under "profile_backend.history", or
        // creates one and stores it there. The null checks in onTask look up the same key.
        worker = new BackgroundWorker(getActivity());
        backend = (ProfileBackend) worker.get("profile_backend.history");
        if (backend == null) {
            backend = new ProfileBackend(getContext());
            worker.put("profile_backend.history", backend);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The retry listener is attached only between onStart and onStop.
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is cleared before reloading so that later resumes of this or another tab
        // do not reload again.
        if (reloadPending && tabType == -1) {
            reloadPending = false;
            adapter.clearItems();
            refresh();
        }
        // A tab with tabType 1 reloads on every resume; other tabs reload only if a refresh was
        // asked for before the adapter existed.
        if (refreshPending || tabType == 1) {
            refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.release();
    }

    /**
     * Without an adapter the request is only recorded in refreshPending. Otherwise the error panel
     * is hidden only when the list has no rows, so an error stays visible over existing rows while
     * the spinner runs.
     */
    public void refresh() {
        if (adapter != null) {
            refreshPending = false;
            if (adapter.getItemCount() == 0) errorView.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(true);
            // No args are passed because onTask reads none for this key.
            worker.execute("profile_backend.get_history", null, this);
        } else {
            refreshPending = true;
        }
    }

    @Override
    public Result onTask(String key, Bundle args) {
        if (key.equals("profile_backend.get_history")) {
            Result result;
            // The network update runs only when no notice is cached.
            if (NoticeBackend.getCachedUpdate() == null) {
                // no notice in cache, fetch update first
                Result<NoticeResponse> noticeResult = new NoticeBackend().fetchUpdate();
                if (!noticeResult.isSuccess()) return noticeResult;
            }
            // notice check done

            if (backend == null) {
                backend = new ProfileBackend(getContext());
                worker.put("profile_backend.history", backend);
            }

            // The profile is fetched only when none is cached.
            if (ProfileBackend.loadProfile() == null) {
                // no profile in cache, fetch profile first
                Result<ProfileResponse> profileResult = backend.fetchProfile(null);
                if (!profileResult.isSuccess()) return profileResult;
            }
            // profile done

            result = backend.fetchHistory("offer");
            if (result.isSuccess()) {
                boolean empty = false;
                HistoryResponse historyResponse = (HistoryResponse) result.getData();
                // Counts as empty only when both arrays exist and have length 0. If either array
                // is null the code goes on to the loops, which skip null arrays.
                if ((historyResponse.pending != null && historyResponse.pending.length == 0)
                        && (historyResponse.completed != null && historyResponse.completed.length == 0)) {
                    empty = true;
                }

                if (!empty) {
                    // autoEnable stays true only if no element of either array is an Ad, and it
                    // becomes the final empty flag. noRetention turns false as soon as one pending
                    // ad has retention set.
                    boolean autoEnable = true;
                    boolean noRetention = true;
                    Map<String, SyncTable> syncTables = new HashMap<>();
                    List<String> pendingAdIds = new ArrayList<>();

                    if (historyResponse.pending != null && historyResponse.pending.length > 0) {
                        for (Object item : historyResponse.pending) {
                            // Elements that are not Ad instances are skipped.
                            if (item instanceof torvito.backend.model.Ad) {
                                autoEnable = false;
                                pendingAdIds.add(((torvito.backend.model.Ad) item).app_id);
                                if (((torvito.backend.model.Ad)item).retention) {
                                    noRetention = false;
                                }
                            }
                        }
                    }
                    // Sends "1" when some pending ad has retention and "0" otherwise, including
                    // when there are no pending ads.
                    OneSignal.sendTag("retention", String.valueOf(noRetention ? 0 : 1));

                    if (historyResponse.completed != null && historyResponse.completed.length > 0) {
                        for (Object item : historyResponse.completed) {
                            if (item instanceof torvito.backend.model.Ad) {
                                autoEnable = false;
                            }
                        }
                    }


                    // With pending ads, the SyncTable rows for those app ids are loaded into a map
                    // keyed by app id, and a later row with the same id replaces an earlier one.
                    // With none, every SyncTable row whose status is neither '6' nor '1' is
                    // deleted.
                    if (!pendingAdIds.isEmpty()) {
                        // app ids come from the server, so quote them as SQL literals
                        List<String> quotedIds = new ArrayList<>();
                        for (String appId : pendingAdIds) {
                            // sqlEscapeString wraps each value in single quotes and doubles any
                            // quote inside, so ids a and b'c give "app_id IN ('a','b''c')".
                            // String.valueOf turns a null id into the text null.
                            quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(appId)));
                        }
                        List<SyncTable> syncs = SyncTable.find(SyncTable.class, "app_id IN (" + TextUtils.join(",", quotedIds) + ")");
                        for (SyncTable sync : syncs) {
                            syncTables.put(sync.getAppId(), sync);
                        }
                    } else {
                        List<SyncTable> syncs = SyncTable.find(SyncTable.class, "status NOT IN ('6','1')");
                        for (SyncTable sync : syncs) {
                            sync.delete();
                        }
                    }

                    // An adapter is created here only if none exists yet, using the current
                    // tabType.
                    if (adapter == null) {
                        adapter = new HistoryAdapter(getContext(), this, tabType);
                        recyclerView.setAdapter(adapter);
                    }

                    // Data is stored only when an ad was found; otherwise the pending fields keep
                    // whatever they held before.
                    if (!autoEnable) {
                        pendingResponse = historyResponse;
                        pendingSyncTables = syncTables;
                    }

                    // Runs after each successful non-empty fetch. setReplaceCurrent(false) keeps a
                    // job already scheduled under "sync_service" rather than replacing it, and
                    // mustSchedule throws if scheduling fails.
                    if (getContext() != null) {
                        if (jobDispatcher == null) jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getContext()));
                        Job syncJob = jobDispatcher.newJobBuilder()
                                .setService(SyncService.class)
                                .setReplaceCurrent(false)
                                .setTag("sync_service")
                                .build();
                        jobDispatcher.mustSchedule(syncJob);
                    }

                    // empty when neither list holds an ad
                    empty = autoEnable;
                }

                // The Boolean data is cast back in onTaskResult.
                result = new Result<>(null, empty);
            }
            return result;
        } else if (key.equals("installed_backend.post_open_app")) {
            // The ad arrives as JSON under "ad", and the launch time is the current time in
            // seconds. The Result carries no data, and onTaskResult does nothing for this key.
            torvito.backend.model.Ad ad = App.getGson().fromJson(args.getString("ad"), torvito.backend.model.Ad.class);
            final int launchTime = Utils.getNowSeconds();
            boolean retention = args.getBoolean("retention");
            InstalledBackend.postOpenedAppRequest(ad, launchTime, retention);
            return new Result<>((Object) null);
        } else if (key.equals("profile_backend.update_gem")) {
            if (backend == null) {
                backend = new ProfileBackend(getContext());
                worker.put("profile_backend.history", backend);
            }

            // The gem URL is read from "gem_url" and defaults to null when missing.
            return backend.requestGemUpdate(args.getString("gem_url", null));
        } else if (key.equals("profile_backend.updatePostbackStatus")){
            // Reports the pid taken from "ad_pid"; onTaskResult does nothing for this key.
            return backend.updatePostbackStatus(args.getString("ad_pid"));
        }
        return null;
    }

    @Override
    public void onTaskResult(String key, Result result) {
        if (key.equals("profile_backend.get_history")) {
            // The spinner stops for every get_history outcome, success or not.
            swipeRefresh.setRefreshing(false);
            if (result != null && result.isSuccess()) {
                // Unboxes the empty flag that onTask put into the Result.
                boolean empty = (boolean) result.getData();
                if (empty) {
                    // The empty state has no retry button. It shows the empty message followed by
                    // the promotion text, and tapping that text opens the FAQ page with
                    // "focus_retention" set.
                    retryButton.setVisibility(View.GONE);

                    String fixtext = ResourcesUtil.getString(R.string.promotion_invite_content_2);
                    final SpannableString text = new SpannableString(fixtext);

                    ClickableSpan link = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent intent = new Intent(getContext(), WebviewActivity.class);
                            intent.putExtra("webview.type.page", "faq.page");
                            intent.putExtra("focus_retention", true);
                            startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Keeps the span's link colour but removes the underline.
                            ds.setUnderlineText(false);
                        }
                    };
                    // The span covers the whole promotion string, from 0 to its length.
                    text.setSpan(link, 0, fixtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    errorLabel.setText(ResourcesUtil.getString(R.string.history_tab_empty) + "\n");
                    errorLabel.append(text);
                    // LinkMovementMethod is what passes taps on the label to the ClickableSpan.
                    errorLabel.setMovementMethod(LinkMovementMethod.getInstance());
                    errorLabel.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));

                    errorView.setVisibility(View.VISIBLE);
                } else {
                    // Native ads are requested after each non-empty load, and onNativeAdsLoaded
                    // hands them to the adapter.
                    Ad.loadNativeAds(getContext(), this);

                    recyclerView.setVisibility(View.VISIBLE);
                    // While the user is scrolling, the data waits for the idle callback in the
                    // scroll listener. pendingApplied tells that callback the data was already
                    // applied here.
                    if (!scrolling && pendingResponse != null && pendingSyncTables != null) {
                        adapter.setData(pendingResponse, pendingSyncTables);
                        pendingApplied = true;
                    } else {
                        // Not applied, so the idle callback must apply it.
                        pendingApplied = false;
                    }

                    errorView.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE hides the list but keeps its space in the layout while the error panel
                // shows. The message comes from the failing Result; when the result is null, the
                // label keeps its earlier text.
                recyclerView.setVisibility(View.INVISIBLE);
                if (result != null) errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (key.equals("profile_backend.update_gem")) {
            // When the server accepts the claim, the list is cleared and reloaded. When it
            // refuses, only a snackbar is shown, and a failed request shows nothing.
            if (result.isSuccess()) {
                Response response = ((Response) result.getData());
                if (response.success) {
                    Utils.showActivitySnackbar(ResourcesUtil.getString(R.string.success_claim_gem), getActivity());
                    adapter.clearItems();
                    refresh();
                } else {
                    Utils.showActivitySnackbar(ResourcesUtil.getString(R.string.fail_claim_gem), getActivity());
                }
            }
        }
    }

    @Override
    public void onMoreClicked(int status) {
        Intent intent = new Intent(getContext(), PendingActivity.class);
        intent.putExtra("type", status);
        startActivity(intent);
    }

    @Override
    public void onAdClicked(torvito.backend.model.Ad ad) {
        boolean opened = Utils.openApp(ad.app_id, ad.title);
        if (opened) {
            if (ad.day_left == 1 && ad.day_total >= 4) {
                if (!new SharedPreferencesUtil(getContext()).getBoolean("dialog_gem", false)) {
                    Bundle args = new Bundle();
                    args.putString("dialog_type", "dialog_gem");
                    MooDialog dialog = MooDialog.newInstance(this, args);
                    dialog.show(getActivity().getSupportFragmentManager(), "gem_dialog");
                }
            }

            try {
                InstalledBackend.queueApp(getContext(), ad, 5);

                // request open app event
                if (worker != null && ad.retention && ad.retention_active && ad.retention_coin > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ad", App.getGson().toJson(ad));
                    bundle.putBoolean("retention", true);
                    worker.restart("installed_backend.post_open_app", bundle, this);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // The message reads "<package_not_found text>,<app id>". A tab with tabType -1 shows
            // it on this fragment's view; other tabs show it on the activity's container view.
            String text = getString(R.string.package_not_found) + "," + ad.app_id;
            if (getContext() != null) {
                if (tabType == -1) {
                    Utils.showSnackbar(text, getView());
                } else {
                    Utils.showSnackbar(text, getActivity().findViewById(R.id.container));
                }
            }
        }
    }

    @Override
    public void onFocusRequested(String key) {
        if (!key.isEmpty()) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "faq.page");
            intent.putExtra(key, true);
            startActivity(intent);
        } else {
            Bundle args = new Bundle();
            args.putString("dialog_type", "dialog_give_tip");
            MooDialog dialog = MooDialog.newInstance(this, args);
            dialog.show(getActivity().getSupportFragmentManager(), "give_tip_dialog");
        }
    }

    @Override
    public void onCoinAdClicked(torvito.backend.model.Ad ad) {
        String url = null;
        if (ad != null) url = ad.gem_url;
        if (url != null) {
            Bundle bundle = new Bundle();
            bundle.putString("gem_url", url);

            worker.execute("profile_backend.update_gem", bundle, this);

            if (!new SharedPreferencesUtil(getContext()).getBoolean("dialog_gem", false)) {
                Bundle args = new Bundle();
                NoticeResponse response = NoticeBackend.getCachedUpdate();
                if (response != null && !response.allow_daily_gem) {
                    args.putBoolean("dialog_gem_ready", false);
                }
                args.putString("dialog_type", "dialog_gem");
                MooDialog dialog = MooDialog.newInstance(this, args);
                dialog.show(getActivity().getSupportFragmentManager(), "gem_dialog");
            }
        }
    }

    @Override
    public void onUnqualifiedApps(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_pid", pid);

        worker.execute("profile_backend.updatePostbackStatus", bundle, this);
    }

    @Override
    public void onClick(View v) {
        // The retry button is the only view registered here.
        switch (v.getId()) {
            case R.id.retry:
                refresh();
                break;
        }
    }

    @Override
    public void onNativeAdsLoaded(NativeAd[] nativeAds) {
        // Ads that arrive while no adapter exists are dropped.
        if (adapter != null) {
            adapter.setNativeAds(nativeAds);
        }
    }

    @Override
    public void onConfirmed(String dialogType) {
        switch (dialogType) {
            case "dialog_give_tip":
                ProfileResponse profile = ProfileBackend.loadProfile();
                if (profile != null && profile.profile.intercom) {
                    Intercom.client().displayConversationsList();
                } else {
                    Utils.openFacebookPage(getContext());
                }
                break;
            case "dialog_gem":
                Update.openUrl(getContext(), "http://rewards.example/joy");
                break;
        }
    }

    @Override
    public void onDismissed() {

    }
}
