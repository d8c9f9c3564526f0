/*
 * Builds both the pending-app and more-card sub-holders from one item view, so the adapter can
 * bind whichever of those two cards that row shows.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferMore;

public class HistoryOverflowScrollViewHolder extends RecyclerView.ViewHolder {

    public HistoryPendingApp.ViewHolder pendingAppHolder;
    public OfferMore.ViewHolder moreHolder;

    public HistoryOverflowScrollViewHolder(View v) {
        super(v);
        pendingAppHolder = new HistoryPendingApp.ViewHolder(v);
        moreHolder = new OfferMore.ViewHolder(v);
    }
}
