/*
 * Holds sub-holders for a tall ad, a native tall ad, a partner and a more card inside an offer
 * scroll strip. All are built from the same item view, so the adapter can bind whichever card type
 * the row inflated.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferNativeAdTall;
import torvito.adapter.model.OfferPartner;

public class OfferOverflowScrollViewHolder extends RecyclerView.ViewHolder {

    public  OfferAdTall.ViewHolder adTallHolder;
    public OfferNativeAdTall.ViewHolder nativeAdTallHolder;
    public OfferPartner.ViewHolder partnerHolder;
    public OfferMore.ViewHolder moreHolder;

    public OfferOverflowScrollViewHolder(View v) {
        super(v);
        adTallHolder = new OfferAdTall.ViewHolder(v);
        partnerHolder = new OfferPartner.ViewHolder(v);
        moreHolder = new OfferMore.ViewHolder(v);
        nativeAdTallHolder = new OfferNativeAdTall.ViewHolder(v);
    }
}
