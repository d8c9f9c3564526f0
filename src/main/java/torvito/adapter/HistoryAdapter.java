/*
 * Builds the rows of a history list from a HistoryResponse, its SyncTable map and optional native
 * ads, and forwards row clicks to a Listener. setData and setNativeAds store their inputs and call
 * rebuildItems, which clears items on the main thread and rebuilds them in one of two layouts
 * chosen by mode. Mode 1 gives one flat row per qualifying pending ad; any other mode gives a
 * header, a nested row of up to five pending ads and a completed section. getItemViewType,
 * inflateViewHolder and bindViewHolder share one set of numeric view types that must stay in step.
 * Clicks arrive directly through onClick or through the HistoryOverflowScrollAdapter.Listener
 * methods.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.HistoryViewHolder;
import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryMore;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferNativeAd;
import torvito.adapter.model.OfferOverflowScroll;
import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.Logger;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends RecyclerView.Adapter implements View.OnClickListener, HistoryOverflowScrollAdapter.Listener {
    private Context context;
    /**
     * Mixed row models; each entry's class decides its view type. rebuildItems changes it on the
     * main thread, while release and clearItems clear it on the calling thread.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Latest response. rebuildItems may rewrite its pending and completed arrays when it moves
     * unqualified apps.
     */
    private HistoryResponse response;
    private NativeAd[] nativeAds;
    /**
     * Keyed by ad.app_id. It may be null, and then every pending row gets a null SyncTable.
     */
    private Map<String, SyncTable> syncTables;
    /**
     * The value 1 selects the flat, pending-only layout in rebuildItems; every other value selects
     * the sectioned layout.
     */
    private int mode;
    /**
     * Cleared by release. Every callback path checks it for null first, so events after release
     * are dropped.
     */
    private Listener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((HistoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public interface Listener {
        void onFocusRequested(String filterLink);

        void onMoreClicked(int offerType);

        void onAdClicked(Ad ad);

        void onCoinAdClicked(Ad ad);

        /**
         * Receives a comma-joined list of ad.pid values for retention ads whose app is no longer
         * installed.
         */
        void onUnqualifiedApps(String unqualifiedAppIds);
    }

    public HistoryAdapter(Context context, Listener listener, int mode) {
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    public void setData(HistoryResponse response, Map<String, SyncTable> syncTables) {
        this.response = response;
        this.syncTables = syncTables;
        // The rebuild runs later on the main thread and reads the fields then, so it uses whatever
        // the latest setter stored.
        rebuildItems();
    }

    public void setNativeAds(NativeAd[] nativeAds) {
        this.nativeAds = nativeAds;
        rebuildItems();
    }

    private void rebuildItems() {

        // Posting keeps every change to items and every notifyDataSetChanged call on the main
        // thread, whatever thread called the setters.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();
                // Notifying right after clearing tells the list that the old rows are gone before
                // the new ones are added.
                notifyDataSetChanged();

                if (mode == 1) {
                    if (response != null && response.pending != null && response.pending.length > 0) {

                        // Only Ad entries of the pending array are used; other objects are
                        // ignored.
                        List<Ad> pendingAds = new ArrayList<>();
                        for (Object item : response.pending) {
                            if (item instanceof Ad) {
                                pendingAds.add((Ad) item);
                            }
                        }

                        Collections.sort(pendingAds, new Comparator<Ad>() {
                            @Override
                            public int compare(Ad o1, Ad o2) {
                                // The larger timestamp sorts first. For example, timestamps 100
                                // and 300 give 300 - 100 = 200, so the ad at 300 comes before the
                                // ad at 100.
                                return o2.timestamp - o1.timestamp;
                            }
                        });

                        List<String> unqualifiedApps = new ArrayList<>();

                        for (Ad ad : pendingAds) {
                            SyncTable syncTable = null;
                            if (syncTables != null) {
                                syncTable = syncTables.get(ad.app_id);
                            }

                            // A retention ad that has a pid but whose app is no longer found is
                            // reported instead of shown. In this mode it stays in
                            // response.pending.
                            if (ad.retention && ad.pid != null && !Utils.isPackageOrAppInstalled(ad.app_id, ad.title)) {
                                unqualifiedApps.add(ad.pid);
                                continue;
                            }

                            // A new AppUsageStateManager is made for each ad, and wasAppUsedSince
                            // checks use of the app since the ad's timestamp.
                            AppUsageStateManager appUsageStateManager = new AppUsageStateManager(context);
                            HistoryPendingApp pendingApp = new HistoryPendingApp(ad, syncTable, true, appUsageStateManager.wasAppUsedSince(ad.app_id, ad.timestamp));

                            items.add(pendingApp);
                        }

                        if (unqualifiedApps.size() > 0 && listener != null) {
                            Logger.debug("unqualifiedApps:" + TextUtils.join(",", unqualifiedApps));
                            listener.onUnqualifiedApps(TextUtils.join(",", unqualifiedApps));
                        }
                    }

                    // Mode 1 returns here, so it builds no pending header, no nested row and no
                    // completed section.
                    notifyDataSetChanged();
                    return;
                }

                List<Ad> unqualifiedApps = new ArrayList<>();

                if (response != null && response.pending != null && response.pending.length > 0) {
                    List<Ad> pendingApps = new ArrayList<>();
                    for (Object item : response.pending) {
                        if (item instanceof Ad) {
                            Ad ad = (Ad) item;
                            // This is the same unqualified test as in mode 1, but here the ads are
                            // collected so they can be moved into the completed list.
                            if (ad.retention && ad.pid != null && !Utils.isPackageOrAppInstalled(ad.app_id, ad.title)) {
                                unqualifiedApps.add(ad);
                            } else {
                                pendingApps.add(ad);
                            }
                        }
                    }

                    if (!pendingApps.isEmpty()) {
                        Collections.sort(pendingApps, new Comparator<Ad>() {
                            @Override
                            public int compare(Ad o1, Ad o2) {
                                return o2.timestamp - o1.timestamp;
                            }
                        });

                        boolean hasMore = false;
                        // With seven pending ads, hasMore is true and only the five newest stay.
                        // The header and the nested row both receive hasMore.
                        if (pendingApps.size() > 5) {
                            hasMore = true;
                        }
                        if (hasMore) {
                            // subList returns a view of the sorted list, and that view is what the
                            // nested row is given.
                            pendingApps = pendingApps.subList(0, 5);
                        }

                        if (!pendingApps.isEmpty()) {
                            // Header type 1 heads the pending section; the completed section below
                            // uses type 4.
                            OfferHeader header = new OfferHeader(1, hasMore);
                            items.add(header);

                            // HistoryAdapter.this is handed over here, and this class implements
                            // HistoryOverflowScrollAdapter.Listener.
                            HistoryOverflowScroll historyOverflowScroll = new HistoryOverflowScroll(context, pendingApps, hasMore, HistoryAdapter.this, syncTables);

                            items.add(historyOverflowScroll);
                        }
                    }
                }

                // Unqualified retention apps are moved into the completed list
                if (unqualifiedApps.size() > 0  && listener != null) {
                    // The ads are moved from response.pending into response.completed itself, so
                    // the response object keeps them in its completed array after this rebuild,
                    // and a later rebuild neither adds nor reports them again. This branch only
                    // runs when a listener is set.
                    List<String> unqualifiedAppIds = new ArrayList<>();
                    ArrayList<Object> result = new ArrayList<>(Arrays.asList(response.completed != null ? response.completed : new Object[0]));
                    List<Object> pending = new ArrayList<>(Arrays.asList(response.pending));
                    for (Ad ad : unqualifiedApps) {
                        result.add(ad);
                        // List.remove(Object) uses equals and drops only the first matching entry.
                        pending.remove(ad);
                        unqualifiedAppIds.add(ad.pid);
                    }
                    response.pending = pending.toArray(new Object[pending.size()]);
                    response.completed = result.toArray(new Object[result.size()]);
                    Logger.debug("unqualifiedApps:" + TextUtils.join(",", unqualifiedAppIds));
                    listener.onUnqualifiedApps(TextUtils.join(",", unqualifiedAppIds));
                }

                // The section appears whenever completed is non-empty, even if none of its entries
                // is an Ad. In that case only the header and possibly a native ad are shown.
                if (response != null && response.completed != null && response.completed.length > 0) {
                    OfferHeader header = new OfferHeader(4);
                    items.add(header);

                    if (nativeAds != null && nativeAds.length > 0) {
                        // Only the first native ad is shown, directly under the completed header.
                        OfferNativeAd offerNativeAd = new OfferNativeAd(context, nativeAds[0]);
                        items.add(offerNativeAd);
                    }

                    List<HistoryCompletedApp> completedApps = new ArrayList<>();
                    for (Object object : response.completed) {
                        if (object instanceof Ad) {
                            Ad ad = (Ad)object;
                            HistoryCompletedApp historyCompletedApp = new HistoryCompletedApp(ad);
                            completedApps.add(historyCompletedApp);
                        }
                    }

                    // Sorts by the wrapped ad's timestamp, larger first. The list holds only
                    // HistoryCompletedApp objects, so the zero fallback for other types is not
                    // reached.
                    Collections.sort(completedApps, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            long ts1, ts2;
                            ts1 = ts2 = 0;
                            if (o1 instanceof HistoryCompletedApp) {
                                HistoryCompletedApp completedApp1 = (HistoryCompletedApp) o1;
                                ts1 = completedApp1.getAd().timestamp;
                            }
                            if (o2 instanceof HistoryCompletedApp) {
                                HistoryCompletedApp completedApp2 = (HistoryCompletedApp) o2;
                                ts2 = completedApp2.getAd().timestamp;
                            }
                            return (int)(ts2 - ts1);
                        }
                    });

                    items.addAll(completedApps);
                }

                // This single notify follows all the additions, since the sections were built
                // without intermediate notifications.
                notifyDataSetChanged();
            }
        });
    }

    public Object getItemAt(int position) {
        int size = items.size();

        // Out-of-range positions give null, and the instanceof checks in onClick then ignore the
        // click.
        if (size == 0 || position >= size) {
            return null;
        }

        return items.get(position);
    }

    public void release() {
        // Items are cleared at once on the calling thread, while the notify is posted to the main
        // thread.
        items.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

        // After this, every click and callback method returns early. A later rebuild will not
        // report unqualified apps, and in the sectioned layout it will not move them.
        listener = null;
    }

    public HistoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // Types 2 and 7 both keep this overflow-scroll layout.
        int layoutResId = R.layout.layout_history_overflow_scroll;
        if (viewType == 1) {
            layoutResId = R.layout.layout_history_header;
        } else if (viewType == 5) {
            layoutResId = R.layout.layout_history_pending_app;
        } else if (viewType == 3) {
            layoutResId = R.layout.layout_history_complete_app;
        } else if (viewType == 11) {
            layoutResId = R.layout.layout_history_more;
        } else if (viewType == 8) {
            layoutResId = R.layout.layout_offer_native_ad;
        } else if (viewType != 2 && viewType != 7) {
            layoutResId = 0;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        HistoryViewHolder viewHolder = new HistoryViewHolder(view);

        // Listeners are attached only to views the inflated layout contains. The null checks let
        // one HistoryViewHolder class serve every layout.
        if (viewHolder.offerHeaderHolder.tap != null) {
            viewHolder.offerHeaderHolder.tap.setOnClickListener(this);
        }
        if (viewHolder.pendingAppHolder.openButton != null) {
            viewHolder.pendingAppHolder.openButton.setOnClickListener(this);
        }
        if (viewHolder.pendingAppHolder.helpButton != null) {
            viewHolder.pendingAppHolder.helpButton.setOnClickListener(this);
        }
        if (viewHolder.moreHolder.tapArea != null) {
            viewHolder.moreHolder.tapArea.setOnClickListener(this);
        }

        return viewHolder;
    }

    public void bindViewHolder(HistoryViewHolder holder, int position) {
        // Items are read directly, without the range check in getItemAt, because RecyclerView
        // binds only positions below getItemCount.
        Object item = items.get(position);
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            OfferHeader offerHeader = (OfferHeader) item;
            offerHeader.bindView(holder.offerHeaderHolder, position);
        } else if (viewType == 2) {
            HistoryOverflowScroll historyOverflowScroll = (HistoryOverflowScroll) item;
            historyOverflowScroll.bindList(holder.overflowScrollHolder, position);
        } else if (viewType == 3) {
            HistoryCompletedApp historyCompletedApp = (HistoryCompletedApp) item;
            historyCompletedApp.bind(holder.completedAppHolder, position);
        } else if (viewType == 5) {
            HistoryPendingApp pendingApp = (HistoryPendingApp) item;
            pendingApp.bindView(holder.pendingAppHolder, position);
        } else if (viewType == 7) {
            OfferOverflowScroll offerOverflowScroll = (OfferOverflowScroll) item;
            offerOverflowScroll.bind(holder.offerOverflowScrollHolder, position);
        } else if (viewType == 8) {
            OfferNativeAd offerNativeAd = (OfferNativeAd) item;
            offerNativeAd.bind(holder.nativeAdHolder, position);
        } else if (viewType == 11) {
            HistoryMore historyMore = (HistoryMore) item;
            historyMore.bind(holder.moreHolder, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the type code by the item's class: 1 header, 2 nested pending row, 3 completed
        // app, 5 flat pending app, 7 offer overflow row, 8 native ad, 11 more row.
        Object item = items.get(position);
        if (item instanceof OfferHeader) {
            return 1;
        } else if (item instanceof HistoryOverflowScroll) {
            return 2;
        } else if (item instanceof HistoryCompletedApp) {
            return 3;
        } else if (item instanceof HistoryPendingApp) {
            return 5;
        } else if (item instanceof OfferOverflowScroll) {
            return 7;
        } else if (item instanceof OfferNativeAd) {
            return 8;
        } else if (item instanceof HistoryMore) {
            return 11;
        }

        return super.getItemViewType(position);
    }

    /**
     * Same as release except that the listener stays set, so later rebuilds still report to it.
     */
    public void clearItems() {
        items.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        Object tag = v.getTag();
        if (tag == null) {
            return;
        }

        // The tag must be an Integer row position; a view without a tag ends the click above.
        int position = (int) tag;
        Object item = getItemAt(position);

        switch (v.getId()) {
            // The tap view serves both section headers and more rows. A header requests focus with
            // its filter link, and a more row reports its position.
            case R.id.tap:
                if (item instanceof OfferHeader) {
                    OfferHeader header = (OfferHeader) item;
                    onOfferHeaderClicked(header);
                } else if (item instanceof HistoryMore) {
                    HistoryMore more = (HistoryMore) item;
                    listener.onMoreClicked(more.getPosition());
                }

                break;
            case R.id.open:
                if (item instanceof HistoryPendingApp) {
                    HistoryPendingApp pendingApp = (HistoryPendingApp) item;
                    onPendingAppAction(pendingApp, 1);
                }

                break;
            // Help and spin both map to action 2.
            case R.id.help:
            case R.id.spin:
                if (item instanceof HistoryPendingApp) {
                    HistoryPendingApp pendingApp = (HistoryPendingApp) item;
                    onPendingAppAction(pendingApp, 2);
                }

                break;
        }
    }

    @Override
    public void onOfferHeaderClicked(OfferHeader header) {
        if (listener != null) {
            listener.onFocusRequested(header.getFilterLink());
        }
    }

    @Override
    public void onOfferMoreClicked(OfferMore more) {
        if (listener != null) {
            listener.onMoreClicked(more.getType());
        }
    }

    @Override
    public void onPendingAppAction(HistoryPendingApp pendingApp, int action) {
        if (listener != null) {
            if (action == 1) {
                Ad ad = pendingApp.getAd();
                // Without usage access, an ad that has not been opened yet sends the user to the
                // usage access settings instead of reporting a click. Once access is granted or
                // the ad was opened, the click reaches the listener.
                if (!AppUsageStateManager.hasUsageAccess(context) && !ad.opened) {
                    AppUsageStateManager.openUsageAccessSettings(context);
                } else if (pendingApp.isUnqualified()) {
                    listener.onCoinAdClicked(ad);
                } else {
                    listener.onAdClicked(ad);
                }
            } else if (action == 2) {
                // Action 2 requests focus with a link chosen by state: an unqualified app gives
                // "focus_pending_coin", a pending postback gives an empty link, and anything else
                // gives "focus_retention".
                if (pendingApp.isUnqualified()) {
                    listener.onFocusRequested("focus_pending_coin");
                } else if (pendingApp.isPostbackPending()) {
                    listener.onFocusRequested("");
                } else {
                    listener.onFocusRequested("focus_retention");
                }
            }
        }
    }
}
