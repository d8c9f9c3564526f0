/*
 * Turns a list of AppSuggestion entries into display items for a RecyclerView and routes taps back
 * to a listener. Each setter stores the list, then rebuildItems parses each entry's JSON and turns
 * it into an AppSuggestionItem (view type 2) or a SearchSuggestionItem (view type 1), or skips it.
 * Binding tags each row's content view with its position, and onClick reads that tag through
 * getItem to find the suggestion to hand to the listener.
 */
package moo.locker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import moo.locker.R;
import moo.locker.adapter.holder.SuggestionViewHolder;
import moo.locker.adapter.item.AppSuggestionItem;
import moo.locker.adapter.item.SearchSuggestionItem;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.backend.model.Search;
import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.util.AppUtils;

public class SuggestionAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private OnSuggestionClickListener listener;
    private String query;

    public interface OnSuggestionClickListener {
        void onSuggestionClicked(SearchSuggestion item);
    }

    /**
     * Holds AppSuggestionItem and SearchSuggestionItem objects in display order; it is rebuilt
     * from scratch on every setter call.
     */
    private List<Object> items = new ArrayList<>();
    private List<AppSuggestion> suggestions = new ArrayList<>();
    private int selectedPosition = -1;

    public void setSuggestions(List<AppSuggestion> suggestions) {
        items.clear();
        // Keeps the caller's list object itself, so a later clearSuggestions empties that same
        // list. The query is not changed here, so search rows still highlight the previous query.
        this.suggestions = suggestions;
        rebuildItems();
    }

    public void clearSuggestions() {
        items.clear();
        suggestions.clear();
        rebuildItems();
    }

    public void setSuggestionsForQuery(List<AppSuggestion> suggestions, String query) {
        items.clear();
        this.suggestions = suggestions;
        this.query = query;
        rebuildItems();
    }

    private void rebuildItems() {
        // With no suggestions the item list stays empty, but notifyDataSetChanged below still
        // runs, so the visible rows are cleared.
        if (suggestions.size() > 0) {
            final NoticeResponse moocashResponse = NoticeBackend.getCachedResponse();
            // Set to true when at least one package named in the cached response's moocash_id is
            // installed; it decides whether matching entries are filtered out below.
            boolean isMoocashInstalled = false;
            if (moocashResponse != null) {
                if (moocashResponse.moocash_id != null && moocashResponse.moocash_id.length > 0) {
                    for (String packageName : moocashResponse.moocash_id) {
                        if (AppUtils.isPackageInstalled(packageName)) {
                            isMoocashInstalled = true;
                        }
                    }
                }
            }

            for (AppSuggestion suggestion : suggestions) {
                Search search = AppCore.getJsonParser().fromJson(suggestion.getJson(), Search.class);
                boolean isHistory = suggestion.isHistory();

                // When getJsonParser().fromJson returns null, only history entries are kept; other
                // suggestions are skipped.
                if (search != null) {
                    // Offers for installed apps go to index 0, so several of them end up in
                    // reverse order: offers A then B give [B, A, ...]. They are added before the
                    // moocash_id filter, so that filter never removes them.
                    if (AppUtils.isPackageInstalled(search.app_id) && search.getType().equals("offer")) {
                        items.add(0, new AppSuggestionItem(suggestion));
                        continue;
                    }

                    if (isMoocashInstalled) {
                        // Drops search items whose app_id appears in moocash_id, but only when one
                        // of those packages is installed.
                        if (moocashResponse.moocash_id != null && Arrays.asList(moocashResponse.moocash_id).contains(search.app_id)) continue;
                    }
                    items.add(new SearchSuggestionItem(suggestion, isHistory, query));
                } else if (isHistory) {
                    // even if search == null we still need this item
                    items.add(new SearchSuggestionItem(suggestion, true, this.query));
                }
            }
        }

        notifyDataSetChanged();
    }

    public void setListener(OnSuggestionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v.getTag() != null) {
                // The position comes from the tag set by the item's bind. If it is out of range,
                // getItem returns null and neither branch calls the listener.
                final int position = (Integer) v.getTag();
                Object item = getItem(position);

                switch (v.getId()) {
                    case R.id.content:
                        Logger.log("search view onClick");
                        if (item instanceof AppSuggestionItem)
                            listener.onSuggestionClicked(((AppSuggestionItem) item).getSuggestion());
                        else if (item instanceof SearchSuggestionItem)
                            listener.onSuggestionClicked(((SearchSuggestionItem) item).getSuggestion());
                        break;
                }
            }
        }
    }

    public SuggestionViewHolder createSuggestionViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        // View types come from getItemViewType: 1 for search rows, 2 for app rows.
        if (viewType == 1) {
            layoutId = SearchSuggestionItem.LAYOUT_RES;
        } else if (viewType == 2) {
            layoutId = AppSuggestionItem.LAYOUT_RES;
        }
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        SuggestionViewHolder holder = new SuggestionViewHolder(itemView);
        // both holders look up the same ids in the inflated view, so either may find the content view
        if (holder.searchHolder.content != null) holder.searchHolder.content.setOnClickListener(this);
        if (holder.appHolder.content != null) holder.appHolder.content.setOnClickListener(this);
        return holder;
    }

    public void bindViewHolder(SuggestionViewHolder holder, int position) {
        Object item = getItem(position);
        int type = getItemViewType(position);

        // The view type for this position decides which of the two holders is filled; the other
        // holder's views are left untouched.
        if (type == 1) {
            ((SearchSuggestionItem) item).bind(holder.searchHolder, position);
        } else if (type == 2) {
            ((AppSuggestionItem) item).bind(holder.appHolder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof SearchSuggestionItem) {
            return 1;
        } else if (item instanceof AppSuggestionItem) {
            return 2;
        }

        // Only reached when getItem returns null, that is, when the position is past the end of
        // the list.
        return super.getItemViewType(position);
    }

    public Object getItem(int position) {
        // Returns null instead of throwing when the position is at or past the end; onClick and
        // SuggestionSpanSizeLookup both treat that as no item.
        return (items.size() > 0) && (position < items.size()) ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SuggestionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSuggestionViewHolder(parent, viewType);
    }
}
