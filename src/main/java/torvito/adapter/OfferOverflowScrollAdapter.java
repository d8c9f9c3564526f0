/*
 * Shows a fixed list of offer rows built once in the constructor from one source: partner flags, a
 * list of ads or native ads, checked in that order, plus an optional closing "more" row. The
 * public constructors each fill one source and pass on to the private one. getItemViewType maps
 * the model classes to the numbers that inflateHolder and bindHolder switch on. Taps on ad or
 * partner cards go to an OfferAdapter.Listener, using the position stored in the view tag.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.OfferOverflowScrollViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferNativeAdTall;
import torvito.adapter.model.OfferPartner;
import torvito.backend.model.Ad;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class OfferOverflowScrollAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Null when built from native ads, so onClick returns at once for that list.
     */
    private OfferAdapter.Listener listener;
    private List<Object> items;

    public OfferOverflowScrollAdapter(Context context, NativeAd[] nativeAds) {
        this (null, null, false, null, context, nativeAds);
    }

    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, Bundle partners) {
        this (listener, null, false, partners, null, null);
    }

    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, List ads, boolean hasMore) {
        this(listener, ads, hasMore, null, null, null);
    }

    /**
     * Only the first non-null source among partners, ads and nativeAds is used; the others are
     * ignored.
     */
    private OfferOverflowScrollAdapter(OfferAdapter.Listener listener, List ads, boolean hasMore, Bundle partners, Context context, NativeAd[] nativeAds) {
        items = new ArrayList<>();
        int moreType = 0;
        // Partner row 2 is always added. Row 1 is added only when the bundle's "trialpay" flag is
        // true.
        if (partners != null) {
            if (partners.getBoolean("trialpay"))
                items.add(new OfferPartner(1));
            items.add(new OfferPartner(2));
        } else if (ads != null) {
            // Elements that are not Ad are skipped. moreType becomes 5 only if at least one Ad was
            // added.
            for (final Object object : ads) {
                if (object instanceof Ad) {
                    moreType = 5;
                    items.add(new OfferAdTall((Ad) object));
                }
            }
        } else if (nativeAds != null && nativeAds.length > 0) {
            for (NativeAd nativeAd : nativeAds) {
                items.add(new OfferNativeAdTall(context, nativeAd));
            }
        }
        // Only the ads constructor can pass true. With no Ad elements, the more row gets type 0.
        if (hasMore) {
            items.add(new OfferMore(moreType));
        }
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public OfferOverflowScrollViewHolder inflateHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case 1:
                layout = R.layout.layout_offer_ad_tall;
                break;
            case 3:
                layout = R.layout.layout_offer_partner;
                break;
            case 4:
                layout = R.layout.layout_offer_more;
                break;
            case 5:
                layout = R.layout.layout_offer_native_ad_tall;
                break;
        }
        final View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final OfferOverflowScrollViewHolder holder = new OfferOverflowScrollViewHolder(v);
        // Each listener is attached only if the inflated layout contains that view.
        if (holder.adTallHolder.card != null) {
            holder.adTallHolder.card.setOnClickListener(this);
        }
        if (holder.partnerHolder.card != null) {
            holder.partnerHolder.card.setOnClickListener(this);
        }
        if (holder.moreHolder.button != null) {
            holder.moreHolder.button.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder ho, int position) {
        bindHolder((OfferOverflowScrollViewHolder) ho, position);
    }

    public void bindHolder(OfferOverflowScrollViewHolder holder, int position) {
        final Object item = getItem(position);
        final int type = getItemViewType(position);
        if (type == 1) {
            OfferAdTall offerAdTall = (OfferAdTall) item;
            offerAdTall.bindView(holder.adTallHolder, position);
        } else if (type == 3) {
            OfferPartner offerPartner = (OfferPartner) item;
            offerPartner.bind(holder.partnerHolder, position);
        } else if (type == 4) {
            OfferMore offerMore = (OfferMore) item;
            offerMore.bind(holder.moreHolder, position);
        } else if (type == 5) {
            OfferNativeAdTall offerNativeAdTall = (OfferNativeAdTall) item;
            offerNativeAdTall.bind(holder.nativeAdTallHolder, position);
        }
    }

    /**
     * As in OfferAdapter, other objects and null fall back to the base type 0.
     */
    @Override
    public int getItemViewType(final int position) {
        final Object object = getItem(position);
        if (object instanceof OfferAdTall) {
            return 1;
        } else if (object instanceof OfferPartner) {
            return 3;
        } else if (object instanceof OfferMore) {
            return 4;
        } else if (object instanceof OfferNativeAdTall) {
            return 5;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null instead of throwing for positions at or past the end.
     */
    public Object getItem(int position) {
        int length = items.size();
        return length > 0 && position < length ? items.get(position) : null;
    }

    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        final Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        // Binding must store the row position as an Integer tag for this cast to work.
        final int position = (Integer) tag;
        final Object item = getItem(position);
        switch (v.getId()) {
            case R.id.card:
                if (item instanceof OfferAdTall) {
                    final OfferAdTall offerAdTall = (OfferAdTall) item;
                    listener.onAdClick(offerAdTall.getAd());
                } else if (item instanceof OfferPartner) {
                    final OfferPartner offerPartner = (OfferPartner) item;
                    // Passes the partner type straight through; this list holds no affiliate rows.
                    listener.onPartnerClick(offerPartner.getPartnerType());
                }
                break;
        }
    }
}
