/*
 * Wraps one inflated row and builds both typed holders over it, so a single ViewHolder class
 * serves both view types. The adapter binds whichever holder matches the row's view type.
 */
package moo.locker.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import moo.locker.adapter.item.AppSuggestionItem;
import moo.locker.adapter.item.SearchSuggestionItem;

public class SuggestionViewHolder extends RecyclerView.ViewHolder {
    public final SearchSuggestionItem.SearchSuggestionHolder searchHolder;
    public final AppSuggestionItem.AppSuggestionHolder appHolder;

    public SuggestionViewHolder(View itemView) {
        super(itemView);
        searchHolder = new SearchSuggestionItem.SearchSuggestionHolder(itemView);
        appHolder = new AppSuggestionItem.AppSuggestionHolder(itemView);
    }
}
