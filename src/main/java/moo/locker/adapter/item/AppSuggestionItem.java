/*
 * Display item for a suggestion shown as an app tile. It parses the suggestion's JSON once, at
 * construction. On bind, it fills the holder's icon and title and tags the content view with the
 * row position for the adapter's click handling.
 */
package moo.locker.adapter.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import moo.locker.R;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;
import moo.locker.core.AppCore;

public class AppSuggestionItem {
    public static final int LAYOUT_RES = R.layout.app_suggestion_item;

    private final Search searchResult;
    private final AppSuggestion suggestion;

    public AppSuggestionItem(AppSuggestion suggestion) {
        this.suggestion = suggestion;
        this.searchResult = AppCore.getJsonParser().fromJson(suggestion.getJson(), Search.class);
    }

    public AppSuggestion getSuggestion() {
        return suggestion;
    }

    public void bind(AppSuggestionHolder holder, int position) {
        // Uses the icon value from the JSON when present; otherwise the icon comes from
        // SearchBackend, looked up by app_id.
        if (searchResult.getIcon() != null)
            AppCore.getImageLoader().load(searchResult.getIcon()).into(holder.leftIcon);
        else
            holder.leftIcon.setImageDrawable(SearchBackend.getAppIcon(searchResult.getApp_id()));

        holder.body.setText(searchResult.getTitle());

        holder.content.setTag(position);
    }

    /**
     * Caches the row's content, body and left_icon views, found by id in one item view.
     */
    static public class AppSuggestionHolder {
        public View content;
        public TextView body;
        public ImageView leftIcon;

        public AppSuggestionHolder(View itemView) {
            content = itemView.findViewById(R.id.content);
            body = (TextView) itemView.findViewById(R.id.body);
            leftIcon = (ImageView) itemView.findViewById(R.id.left_icon);
        }
    }
}
