/*
 * Bundles, for one history row view, every card sub-holder the history list can bind: header, both
 * scroll strips, completed and pending apps, native ad and the more card. All of them are built
 * from the same view. HistoryCompletedApp.ViewHolder and HistoryMore.ViewHolder leave a field null
 * when the layout lacks its id, and their bind methods check for that.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryMore;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferNativeAd;
import torvito.adapter.model.OfferOverflowScroll;

public class HistoryViewHolder extends RecyclerView.ViewHolder {
    public OfferHeader.ViewHolder offerHeaderHolder;
    public HistoryOverflowScroll.ViewHolder overflowScrollHolder;
    public HistoryCompletedApp.ViewHolder completedAppHolder;
    public HistoryPendingApp.ViewHolder pendingAppHolder;
    public HistoryMore.ViewHolder moreHolder;
    public OfferNativeAd.ViewHolder nativeAdHolder;
    public OfferOverflowScroll.ViewHolder offerOverflowScrollHolder;

    public HistoryViewHolder(View v) {
        super(v);
        offerHeaderHolder = new OfferHeader.ViewHolder(v);
        overflowScrollHolder = new HistoryOverflowScroll.ViewHolder(v);
        completedAppHolder = new HistoryCompletedApp.ViewHolder(v);
        pendingAppHolder = new HistoryPendingApp.ViewHolder(v);
        offerOverflowScrollHolder = new OfferOverflowScroll.ViewHolder(v);
        nativeAdHolder = new OfferNativeAd.ViewHolder(v);

        moreHolder = new HistoryMore.ViewHolder(v);
    }
}
