/*
 * Sets how many grid spans each offer list item takes. Tall ads and partners take 4, gig
 * categories take 3, and everything else, including positions with no item, takes the full 12. On
 * a 12-span grid that fits three tall ads or partners, or four gig categories, on one row.
 */
package torvito.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferPartner;

public class OfferSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private OfferAdapter adapter;

    public OfferSpanSizeLookup(OfferAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        int spanSize = 12;
        Object object = adapter.getItem(position);
        if (object == null) {
            return spanSize;
        }

        if (object instanceof OfferAdTall || object instanceof OfferPartner) {
            spanSize = 4;
        } else if (object instanceof OfferGigsCategory) {
            spanSize = 3;
        }

        return spanSize;
    }
}
