/*
 * Sizes rows in a four-column grid. App items take one column, so up to four sit side by side,
 * while every other position takes the full row, including one where the item is null.
 */
package moo.locker.adapter.span;

import android.support.v7.widget.GridLayoutManager;

import moo.locker.adapter.SuggestionAdapter;
import moo.locker.adapter.item.AppSuggestionItem;

public class SuggestionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final SuggestionAdapter adapter;
    private final int spanCount = 4;

    public SuggestionSpanSizeLookup(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        Object item = adapter.getItem(position);
        return (item != null && item instanceof AppSuggestionItem) ? 1 : spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
