/*
 * Display item for a history or search suggestion row. History rows show the suggestion body with
 * a history icon. Other rows pick an icon from the parsed type and show the title, with the first
 * case-insensitive match of the query greyed out through an HTML font tag.
 */
package moo.locker.adapter.item;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import moo.locker.R;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;
import moo.locker.core.AppCore;

public class SearchSuggestionItem {
    public static final int LAYOUT_RES = R.layout.search_suggestion_item;

    private final Search search;
    private final AppSuggestion suggestion;
    private final String query;
    private boolean history;

    public SearchSuggestionItem(AppSuggestion suggestion, boolean isHistory, String query) {
        search = AppCore.getJsonParser().fromJson(suggestion.getJson(), Search.class);
        this.suggestion = suggestion;
        this.query = query;
        this.history = isHistory;
    }

    public void bind(SearchSuggestionHolder holder, int position) {
        String title = null;
        // History rows never read search, which lets the adapter create them even when the JSON
        // parse gave null.
        if (history) {
            title = suggestion.getBody();
            // set ico history
            AppCore.getImageLoader().load(R.drawable.ico_history).into(holder.leftIcon);
        } else {
            // set icon for search
            switch (search.type) {
                case "offer":
                    AppCore.getImageLoader().load(R.drawable.ico_playstore).into(holder.leftIcon);
                    break;

                case "web":
                    AppCore.getImageLoader().load(R.drawable.ico_google).into(holder.leftIcon);
                    break;

                default:
                    AppCore.getImageLoader().load(R.drawable.ico_cashback).into(holder.leftIcon);
                    break;
            }

            // plain title when the query is not part of it
            title = search.title;
            int n = -1;
            // Scans start positions until the first case-insensitive match. A query longer than
            // the title skips the loop and leaves the title plain.
            for (int i = 0; n < 0 && i + query.length() <= search.title.length(); i++) {
                if (search.title.regionMatches(true, i, query, 0, query.length())) n = i;
            }
            if (n >= 0) {
                // Example: title "Google Maps" and query "maps" give n = 7 and draw "Maps", so
                // "Maps" is wrapped in the grey font tag; replace also wraps any later identical
                // occurrences of "Maps".
                String draw = search.title.substring(n, query.length() + n);
                title = search.title.replace(draw, "<font color=\"#787878\">" + draw + "</font>");
            }
        }

        // Both paths go through Html.fromHtml, so any markup in a title or history body is
        // rendered rather than shown literally.
        holder.body.setText(Html.fromHtml(title));
        holder.content.setTag(position);
    }

    public AppSuggestion getSuggestion() {
        return suggestion;
    }

    static public class SearchSuggestionHolder {
        public View content;
        public TextView body;
        public ImageView leftIcon;

        public SearchSuggestionHolder(View itemView) {
            content = itemView.findViewById(R.id.content);
            body = (TextView) itemView.findViewById(R.id.body);
            leftIcon = (ImageView) itemView.findViewById(R.id.left_icon);
        }
    }
}
