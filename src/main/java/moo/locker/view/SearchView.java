/*
 * A lock screen search panel that wraps a FloatingSearchView and a results list of app and keyword
 * suggestions. Typing asks SearchBackend for suggestions, and focusing an empty bar shows the
 * search history. Submitting a query or tapping a suggestion records history where applicable,
 * logs analytics and hands a built search URL or an offer to the hosting LockScreenActivity. Home,
 * recent apps and back presses make that activity show its ad page. A cached update notice, when
 * present, is checked through UpdateManager, and onUpdateResult clears searchEnabled when the
 * notice demands a forced upgrade or migration.
 */
package moo.locker.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.adapter.GestureDetectorListenerAdapter;
import com.arlib.floatingsearchview.util.Util;

import java.util.List;

import moo.locker.R;
import moo.locker.activity.LockScreenActivity;
import moo.locker.adapter.SuggestionAdapter;
import moo.locker.adapter.span.SuggestionSpanSizeLookup;
import moo.locker.backend.BackendConfig;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.backend.model.Search;
import moo.locker.common.CustomGridLayoutManager;
import moo.locker.common.HomeKeyWatcher;
import moo.locker.common.UpdateManager;
import moo.locker.core.AppCore;
import moo.locker.core.Analytics;
import moo.locker.listener.HomeKeyListener;
import moo.locker.service.LogSearchService;
import moo.locker.util.AppUtils;

public class SearchView extends RelativeLayout implements SuggestionAdapter.OnSuggestionClickListener, UpdateManager.UpdateCallback {

    /**
     * Cast to LockScreenActivity wherever that activity's own methods are called, so the
     * constructor must be given one.
     */
    private Activity activity; // a LockScreenActivity
    private SearchBackend searchBackend;
    private RecyclerView resultsList;
    private SuggestionAdapter resultsAdapter;
    private HomeKeyWatcher homeKeyWatcher;
    private FloatingSearchView searchView;
    private NoticeResponse noticeResponse;
    /**
     * Passed to every suggestion search, and required for the history to appear on focus;
     * onUpdateResult sets it.
     */
    private boolean searchEnabled = true;

    public SearchView(Activity parent) {
        super(parent);
        this.activity = parent;
        initViews();
    }

    public void setSearchFocus(boolean focused) {
        if (focused) {
            searchView.setSearchFocused(true);
        } else {
            searchView.clearSearchFocus();
        }
    }

    private void initViews() {
        // Inflated with attachToRoot false and added with addView only after the listeners and the
        // list are set up.
        View contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.fragment_lockscreen_search, this, false);
        searchView = (FloatingSearchView) contentView.findViewById(R.id.floating_search_view);
        resultsList = (RecyclerView) contentView.findViewById(R.id.search_results_list);
        searchBackend = new SearchBackend(getContext());
        setupListeners();
        setupResultsList();
        addView(contentView);
        // Only a notice cached earlier is checked; with none, searchEnabled stays true.
        noticeResponse = NoticeBackend.getCachedResponse();
        if (noticeResponse != null) {
            UpdateManager.checkUpdate(getContext(), noticeResponse, this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh watcher per attach, unregistered in onDetachedFromWindow. The home key and the
        // recent apps key both do the same thing.
        homeKeyWatcher = new HomeKeyWatcher(getContext());
        homeKeyWatcher.setListener(new HomeKeyListener() {
            @Override
            public void onHomePressed() {
                ((LockScreenActivity) activity).showAdPage();
                searchView.clearSearchFocus();
            }

            @Override
            public void onRecentAppsPressed() {
                ((LockScreenActivity) activity).showAdPage();
                searchView.clearSearchFocus();
            }
        });
        homeKeyWatcher.register();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The null check covers a detach that was not preceded by an attach.
        if(homeKeyWatcher != null) {
            homeKeyWatcher.unregister();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // the back button is handled here manually
        if (!searchView.isSearchBarFocused() && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ((LockScreenActivity) activity).showAdPage();

        }
        // The event still goes through normal dispatch, so back is not consumed here; the ad page
        // is shown in addition to the usual handling.
        return super.dispatchKeyEventPreIme(event);
    }

    private void setupResultsList() {
        // The grid manager set at the end of this method replaces this one, and the list ends up
        // using the grid.
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        resultsList.setLayoutManager(manager);
        // With no item animator, suggestion updates redraw without animation.
        resultsList.setItemAnimator(null);
        final GestureDetector gestureDetector =
                new GestureDetector(getContext(), new GestureDetectorListenerAdapter() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // Any scroll over the results closes the soft keyboard.
                        if (activity != null) {
                            Util.closeSoftKeyboard(activity);
                        }
                        return false;
                    }
                });
        resultsList.addOnItemTouchListener(new com.arlib.floatingsearchview.util.adapter.OnItemTouchListenerAdapter() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // Returning false only observes touches, so scrolling and clicks stay with the
                // list.
                return false;
            }
        });

        resultsAdapter = new SuggestionAdapter();
        resultsAdapter.setListener(this);
        resultsList.setAdapter(resultsAdapter);

        SuggestionSpanSizeLookup lookup = new SuggestionSpanSizeLookup(resultsAdapter);
        // Both the column count and each item's span come from the lookup built on the adapter.
        CustomGridLayoutManager layout = new CustomGridLayoutManager(getContext(), lookup.getSpanCount());
        layout.setSpanSizeLookup(lookup);
        resultsList.setLayoutManager(layout);
    }

    private void setupListeners() {
        searchView.setOnQueryChangeListener(new com.arlib.floatingsearchview.FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(final String oldQuery, final String newQuery) {
                // Emptying a non-empty query clears the results instead of searching; any other
                // change searches. Example: going from ma to an empty query clears the list, while
                // going from an empty query to m searches for m.
                if (!oldQuery.equals("") && (newQuery.equals("") || newQuery.length() == 0)) {
                    resultsAdapter.clearSuggestions();
                } else {
                    searchBackend.searchSuggestions(getContext(), newQuery, 5, 0L, new SearchBackend.SuggestionCallback() {
                        @Override
                        public void onSuggestions(List<AppSuggestion> allSuggestions) {
                            if(allSuggestions != null) {
                                // The query is passed along with the results so the adapter can
                                // match them; a null result leaves the list as it was.
                                resultsAdapter.setSuggestionsForQuery(allSuggestions, newQuery);
                            }
                        }
                    }, searchEnabled);
                }
            }
        });

        searchView.setOnSearchListener(new com.arlib.floatingsearchview.FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(com.arlib.floatingsearchview.suggestions.model.SearchSuggestion searchSuggestion) {

            }

            @Override
            public void onSearchAction(final String query) {
                // An empty submit does nothing.
                if (query.length() > 0) {
                    searchBackend.recordHistory(query, "web", null);
                    Bundle bundle = new Bundle();
                    bundle.putString("search_query", query);
                    // The params' string form has every brace removed and each comma turned into
                    // an ampersand before being appended to lockscreenSearchUrl; e.g. {q=cats}
                    // becomes q=cats.
                    String searchQuery = SearchBackend.buildSearchParams("web", bundle).toString().replaceAll("[{}]","").replace(",","&");
                    Analytics.logEvent("Search", "web", query);
                    ((LockScreenActivity) activity).openUrl(BackendConfig.lockscreenSearchUrl + searchQuery);
                    Log.d("SearchView", "onSearchAction():" + query);
                }
            }
        });

        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                animateSearchBar(0, 150, null);
                // History replaces the results only when the bar gains focus with an empty query
                // and search is enabled.
                if(searchView.getQuery() != null && searchView.getQuery().length() == 0 && searchEnabled) {
                    resultsAdapter.setSuggestions(searchBackend.getSuggestionHistory());
                }
                Log.d("SearchView", "onFocus()");
            }

            @Override
            public void onFocusCleared() {
                animateSearchBar(150, 0, null);
                // close the keyboard
                ((InputMethodManager) AppCore.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getWindowToken(), 0);
                // Removes Android view focus after the search bar's own focus has been cleared and
                // the keyboard hidden.
                searchView.clearFocus();
                Log.d("SearchView", "onFocusCleared()");
            }
        });

        searchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                Log.d("SearchView", "onHomeClicked()");
            }
        });
    }


    /**
     * Runs a 350 ms integer animation from start to end, adding listener when one is given.
     */
    private void animateSearchBar(int start, int end, Animator.AnimatorListener listener) {
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
            }
        });

        if(listener != null) anim.addListener(listener);

        anim.setDuration(350);
        anim.start();
    }

    @Override
    public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
        searchView.clearFocus();
        AppSuggestion suggestion = (AppSuggestion)searchSuggestion;
        // A suggestion that carries JSON is an offer and is parsed into a Search; one without JSON
        // is a plain keyword.
        if(suggestion.getJson() != null) {
            // offer suggestion clicked
            Search entry = AppCore.getJsonParser().fromJson(suggestion.getJson(), Search.class);
            if(entry != null)   {
                // Installed app: history is recorded as installed, the search is logged through
                // LogSearchService and the offer is opened by app id.
                if(AppUtils.isPackageInstalled(entry.app_id)) {
                    // if offer app installed, store suggestion, launch app
                    searchBackend.recordHistory(suggestion.getBody(), "installed", suggestion.getJson());
                    Analytics.logEvent("Search", "installed_app", entry.title);
                    // log this search as an installed app being searched for
                    Intent serviceIntent = new Intent(activity.getApplicationContext(), LogSearchService.class);
                    serviceIntent.putExtra("installed_app_title", entry.title);
                    serviceIntent.putExtra("installed_app_id", entry.app_id);
                    activity.startService(serviceIntent);

                    ((LockScreenActivity) activity).openOffer(entry.app_id, "installed");
                } else {
                    // if offer not installed, store suggestion, launch web search
                    searchBackend.recordHistory(suggestion.getBody(), "web", suggestion.getJson());
                    // App not installed: the title serves as the query, and the entry's type picks
                    // both the search params and the kind of offer opened.
                    Bundle bundle = new Bundle();
                    bundle.putString("search_query_title", entry.title);
                    bundle.putString("search_query_app_id", entry.app_id);
                    bundle.putString("search_query", entry.title);
                    String searchQuery = SearchBackend.buildSearchParams(entry.type, bundle).toString().replaceAll("[{}]","").replace(",","&");
                    Analytics.logEvent("Search", entry.type, entry.title);
                    ((LockScreenActivity) activity).openOffer(BackendConfig.lockscreenSearchUrl + searchQuery, entry.type);
                }
            }
        } else {
            // keyword suggestion clicked
            Bundle bundle = new Bundle();
            // Keyword taps open a web search but, unlike onSearchAction, record no history.
            bundle.putString("search_query", suggestion.getBody());
            String searchQuery = SearchBackend.buildSearchParams("web", bundle).toString().replaceAll("[{}]","").replace(",","&");
            Analytics.logEvent("Search", "web", suggestion.getBody());
            ((LockScreenActivity) activity).openUrl(BackendConfig.lockscreenSearchUrl + searchQuery);
        }
    }

    /**
     * The install, cleanup, progress and redirect callbacks do nothing here; only the update
     * result changes state.
     */
    @Override
    public void runInstall(UpdateManager.InstallAction action) {

    }

    @Override
    public void runCleanup(UpdateManager.CleanupAction action) {

    }

    @Override
    public void onProgress(int downloaded, int total, boolean isUpgrade) {

    }

    @Override
    public void onUpdateResult(boolean hasUpdate, boolean isDirect, boolean openInBrowser) {
        // Example: a direct update with force_migrate set, or an indirect one with force_upgrade
        // set, disables search; any other result, including no update, enables it again.
        if(hasUpdate && ((isDirect && noticeResponse.force_migrate) || (!isDirect && noticeResponse.force_upgrade))) {
            searchEnabled = false;
        } else {
            searchEnabled = true;
        }
    }

    @Override
    public void onRedirect() {

    }
}
