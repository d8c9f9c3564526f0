/*
 * Gathers, for one row of the offer list, a sub-holder for each card kind the list can show:
 * header with and without countdown, misc, VIP, tall and native ads, partner, loading, gigs, gig
 * category and quest. Each sub-holder is constructed from the same item view every time a holder
 * is created, whatever layout was inflated. Binding code then reaches the one matching the row's
 * model through this single holder type.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigs;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferHeaderCountDown;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferNativeAd;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferQuest;
import torvito.adapter.model.OfferVip;

public class OfferViewHolder extends RecyclerView.ViewHolder {
    public OfferHeader.ViewHolder headerHolder;
    public OfferHeaderCountDown.ViewHolder headerCountDownHolder;
    public OfferMisc.ViewHolder miscHolder;
    public OfferVip.ViewHolder vipHolder;
    public OfferAdTall.ViewHolder adTallHolder;
    public OfferNativeAd.ViewHolder nativeAdHolder;
    public OfferPartner.ViewHolder partnerHolder;
    public OfferLoading.ViewHolder loadingHolder;
    public OfferGigs.ViewHolder gigsHolder;
    public OfferGigsCategory.ViewHolder gigsCategoryHolder;
    public OfferQuest.ViewHolder questHolder;

    public OfferViewHolder(View v) {
        super(v);
        headerHolder = new OfferHeader.ViewHolder(v);
        headerCountDownHolder = new OfferHeaderCountDown.ViewHolder(v);
        miscHolder = new OfferMisc.ViewHolder(v);
        vipHolder = new OfferVip.ViewHolder(v);
        adTallHolder = new OfferAdTall.ViewHolder(v);
        nativeAdHolder = new OfferNativeAd.ViewHolder(v);
        partnerHolder = new OfferPartner.ViewHolder(v);
        loadingHolder = new OfferLoading.ViewHolder(v);
        gigsHolder = new OfferGigs.ViewHolder(v);
        gigsCategoryHolder = new OfferGigsCategory.ViewHolder(v);
        questHolder = new OfferQuest.ViewHolder(v);
    }
}
