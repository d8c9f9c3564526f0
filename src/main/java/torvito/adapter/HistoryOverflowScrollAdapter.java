/*
 * Turns a list of pending-app ads into rows for a nested RecyclerView. The constructor wraps each
 * Ad in a HistoryPendingApp with its SyncTable and usage state, and appends an OfferMore row when
 * hasMore is set. getItemViewType maps items to type 1 (pending app) or 3 (more), and
 * inflateViewHolder picks the matching layout and registers this adapter as click handler. onClick
 * reads the row position from the clicked view's tag and forwards the event to the Listener. The
 * item list is not changed after construction.
 */
package torvito.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.HistoryOverflowScrollViewHolder;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferMore;
import torvito.backend.model.Ad;
import torvito.common.AppUsageStateManager;
import torvito.database.SyncTable;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryOverflowScrollAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private List<Object> items = new ArrayList<>();
    private Listener listener;

    /**
     * Callbacks for row events. Action 1 comes from the open button and action 2 from the help
     * button.
     */
    public interface Listener {
        void onPendingAppAction(HistoryPendingApp pendingApp, int action);

        void onOfferHeaderClicked(OfferHeader header);

        void onOfferMoreClicked(OfferMore more);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((HistoryOverflowScrollViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public HistoryOverflowScrollAdapter(Context context, List apps, Listener listener, boolean hasMore) {
        // Without sync tables, every pending app is built with a null SyncTable.
        this(context, apps, listener, hasMore, null);
    }

    public HistoryOverflowScrollAdapter(Context context, List apps, Listener listener, boolean hasMore, Map<String, SyncTable> syncTables) {
        if (apps != null) {
            for (Object object : apps) {
                // Entries that are not Ad are skipped, so the row count can be smaller than
                // apps.size().
                if (object instanceof Ad) {
                    Ad ad = (Ad) object;
                    SyncTable syncTable = null;
                    if (syncTables != null) {
                        syncTable = syncTables.get(ad.app_id);
                    }
                    AppUsageStateManager appUsageStateManager = new AppUsageStateManager(context);
                    // The false third argument differs from the flat rows in HistoryAdapter, which
                    // pass true. wasAppUsedSince checks use of the app since the ad's timestamp.
                    HistoryPendingApp pendingApp = new HistoryPendingApp(ad, syncTable, false, appUsageStateManager.wasAppUsedSince(ad.app_id, ad.timestamp));
                    items.add(pendingApp);
                }
            }
        }
        if (hasMore) {
            // The more row always comes last, after all pending apps, and carries type 1.
            items.add(new OfferMore(1));
        }

        this.listener = listener;
    }

    public Object getItemAt(int position) {
        int size = items.size();

        // Positions at or past the end give null, which bindViewHolder and getItemViewType treat
        // as no item.
        if (size == 0 || position >= size) {
            return null;
        }

        return items.get(position);
    }

    public HistoryOverflowScrollViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        int layoutResId = 0;
        // Types 1 and 3 are the only codes getItemViewType returns for the items this adapter
        // builds.
        if (viewType == 1) {
            layoutResId = R.layout.layout_history_pending_app;
        } else if (viewType == 3) {
            layoutResId = R.layout.layout_offer_more;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        HistoryOverflowScrollViewHolder viewHolder = new HistoryOverflowScrollViewHolder(view);

        // Listeners are attached only to views the inflated layout has. The null checks let one
        // holder class serve both layouts.
        if (viewHolder.moreHolder.tap != null) {
            viewHolder.moreHolder.tap.setOnClickListener(this);
        }

        if (viewHolder.pendingAppHolder.openButton != null) {
            viewHolder.pendingAppHolder.openButton.setOnClickListener(this);
        }
        if (viewHolder.pendingAppHolder.helpButton != null) {
            viewHolder.pendingAppHolder.helpButton.setOnClickListener(this);
        }

        return viewHolder;
    }

    public void bindViewHolder(HistoryOverflowScrollViewHolder holder, int position) {
        Object item = getItemAt(position);
        if (item == null) {
            return;
        }

        int viewType = getItemViewType(position);
        if (viewType == 1) {
            HistoryPendingApp pendingApp = (HistoryPendingApp) item;
            pendingApp.bindView(holder.pendingAppHolder, position);
        } else if (viewType == 3) {
            OfferMore more = (OfferMore) item;
            more.bind(holder.moreHolder, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItemAt(position);
        if (object == null) {
            return super.getItemViewType(position);
        }

        if (object instanceof HistoryPendingApp) {
            return 1;
        } else if (object instanceof OfferMore) {
            return 3;
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        // The clicked view's tag must hold the row position as an Integer, and a view without a
        // tag is ignored. The position is resolved again through getItemAt, so a position past the
        // end yields null and no callback.
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }

        int position = (int) tag;
        Object item = getItemAt(position);

        switch (v.getId()) {
            case R.id.tap:
                if (item instanceof OfferHeader) {
                    OfferHeader header = (OfferHeader) item;
                    listener.onOfferHeaderClicked(header);
                } else if (item instanceof OfferMore) {
                    OfferMore more = (OfferMore) item;
                    listener.onOfferMoreClicked(more);
                }
                break;
            case R.id.open:
                if (item instanceof HistoryPendingApp) {
                    HistoryPendingApp pendingApp = (HistoryPendingApp) item;
                    listener.onPendingAppAction(pendingApp, 1);
                }

                break;
            case R.id.help:
                if (item instanceof HistoryPendingApp) {
                    HistoryPendingApp pendingApp = (HistoryPendingApp) item;
                    listener.onPendingAppAction(pendingApp, 2);
                }

                break;
        }
    }
}
