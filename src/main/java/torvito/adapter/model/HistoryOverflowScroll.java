/*
 * Models a horizontally scrolling strip inside the history list, built from a mixed list of ads
 * and referrers. The constructor sorts the items into separate lists. bindList creates one
 * HistoryOverflowScrollAdapter on first bind, reuses it afterwards, and attaches it to the
 * holder's RecyclerView with a horizontal layout manager.
 */
package torvito.adapter.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import torvito.adapter.HistoryOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.backend.model.Referrer;
import torvito.common.CustomLinearLayoutManager;
import torvito.database.SyncTable;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryOverflowScroll {

    private Context context;
    private HistoryOverflowScrollAdapter adapter;
    private List<Ad> ads;
    private List<Referrer> referrers;
    private HistoryOverflowScrollAdapter.Listener listener;
    private Map<String, SyncTable> syncTables;
    private boolean showHeader;
    private int referrerMarker;

    public HistoryOverflowScroll(Context context, List list, boolean showHeader,
            HistoryOverflowScrollAdapter.Listener listener, Map<String, SyncTable> syncTables) {
        this.context = context;
        // Each list is created on its first match, so null means no item of that type; objects of
        // any other type are dropped. For example, [Ad, Referrer, Ad] gives two ads and one
        // referrer.
        if (list != null) {
            for (Object object : list) {
                if (object instanceof Ad) {
                    if (ads == null) {
                        ads = new ArrayList<>();
                    }

                    ads.add((Ad) object);
                } else if (object instanceof Referrer) {
                    if (referrers == null) {
                        referrers = new ArrayList<>();
                        referrerMarker = 218;
                    }

                    referrers.add((Referrer) object);
                }
            }
        }
        this.syncTables = syncTables;
        this.listener = listener;
        this.showHeader = showHeader;
    }

    public void bindList(ViewHolder holder, int position) {
        // Ads take precedence over referrers: a mixed list shows only its ads, and only the ads
        // constructor receives syncTables. With neither list, adapter stays null and nothing is
        // attached.
        if (adapter == null) {
            if (ads != null) {
                adapter = new HistoryOverflowScrollAdapter(context, ads, listener, showHeader, syncTables);
            } else if (referrers != null) {
                adapter = new HistoryOverflowScrollAdapter(context, referrers, listener, showHeader);
            }
        }

        if (holder.recyclerView != null && adapter != null) {
            holder.recyclerView.setAdapter(adapter);
            // A new layout manager is set on every bind. Nested scrolling is turned off so the
            // inner list does not take part in the outer list's nested scrolling.
            holder.recyclerView.setLayoutManager(new CustomLinearLayoutManager(context, LinearLayout.HORIZONTAL, false));
            holder.recyclerView.setNestedScrollingEnabled(false);
        }
    }

    public static class ViewHolder {
        public RecyclerView recyclerView;

        public ViewHolder(View view) {
            recyclerView = (RecyclerView) view.findViewById(R.id.list);
        }
    }
}
