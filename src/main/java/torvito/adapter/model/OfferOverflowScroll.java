/*
 * Shows a horizontally scrolling strip inside one row, backed by an OfferOverflowScrollAdapter
 * built from whichever single source the constructor received. bind creates the adapter lazily and
 * reuses it on later binds. On each bind it attaches the adapter, a horizontal layout manager and
 * a fixed height to the RecyclerView.
 */
package torvito.adapter.model;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.OfferAdapter;
import torvito.adapter.OfferOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.backend.model.Cashback;
import torvito.common.CustomLinearLayoutManager;
import torvito.util.Utils;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.List;

public class OfferOverflowScroll {
    private OfferOverflowScrollAdapter adapter;
    private List<Ad> ads;
    private List<Cashback> cashbacks;
    private Bundle bundle;
    private NativeAd[] nativeAds;
    private int heightDp;
    private boolean compact;
    private OfferAdapter.Listener listener;
    private Context context;
    /**
     * Row height in dp: 180 on Lollipop and later, 186 before.
     */
    private static final int overflowHeightDp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 180 : 186;

    public OfferOverflowScroll(Context context, OfferAdapter.Listener listener, List<Ad> ads, List<Cashback> cashbacks,
            Bundle bundle, NativeAd[] nativeAds, boolean compact) {
        this.context = context;
        this.listener = listener;
        this.ads = ads;
        this.cashbacks = cashbacks;
        this.bundle = bundle;
        this.nativeAds = nativeAds;
        this.compact = compact;
        heightDp = overflowHeightDp;
    }

    public void bind(ViewHolder holder, int position) {
        // Sources are tried in the order ads, cashbacks, bundle, native ads, so only the first
        // non-null one is used; with all four null no adapter is made and the list is left
        // untouched.
        if (adapter == null) {
            if (ads != null) {
                adapter = new OfferOverflowScrollAdapter(listener, ads, compact);
            } else if (cashbacks != null) {
                adapter = new OfferOverflowScrollAdapter(listener, cashbacks, compact);
            } else if (bundle != null) {
                adapter = new OfferOverflowScrollAdapter(listener, bundle);
            } else if (nativeAds != null) {
                adapter = new OfferOverflowScrollAdapter(context, nativeAds);
            }
        }

        if (holder.listView != null && adapter != null) {
            holder.listView.setAdapter(adapter);
            holder.listView.setLayoutManager(new CustomLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // Converts heightDp to pixels and writes it into the list's existing layout params
            // object.
            holder.listView.getLayoutParams().height = Utils.dpToPx(heightDp);
            holder.listView.setHasFixedSize(true);
            // Fixed size and disabled nested scrolling keep the strip from resizing with its items
            // and from passing scroll gestures to an enclosing scrolling parent.
            holder.listView.setNestedScrollingEnabled(false);
        }
    }

    public static class ViewHolder {
        public RecyclerView listView;

        public ViewHolder(View view) {
            listView = (RecyclerView) view.findViewById(R.id.list);
        }
    }
}
