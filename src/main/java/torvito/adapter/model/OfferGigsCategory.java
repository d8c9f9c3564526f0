/*
 * Binds one gig category into a card: title, an 80dp square icon and the maximum coin amount. The
 * container is tagged with the list position, and getUrl gives the category link for the click
 * handler.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.GigsCatResponse;
import torvito.core.App;
import torvito.util.Utils;

import com.moolocker.R;

import java.text.NumberFormat;
import java.util.Locale;

public class OfferGigsCategory{
    private final GigsCatResponse category;

    public OfferGigsCategory(GigsCatResponse category) {
        this.category = category;
    }

    public void bindView(ViewHolder holder, int position) {
        if (holder.title != null) {
            holder.title.setText(category.title);
        }

        if (holder.icon != null) {
            // Picasso resizes the icon to 80dp by 80dp in pixels and center-crops it, so every
            // category icon fills the same square.
            App.getPicasso().load(category.icon).resize(Utils.dpToPx(80), Utils.dpToPx(80)).centerCrop().into(holder.icon);
        }

        if (holder.container != null) {
            holder.container.setTag(position);
        }

        if (holder.coinMax != null) {
            // The maximum uses US grouping, so 25000 shows as "25,000" on any device locale.
            holder.coinMax.setText(NumberFormat.getNumberInstance(Locale.US).format(category.max_coin));
        }
    }

    public String getUrl(){
        return category.url;
    }

    public static class ViewHolder {
        public View container;
        public TextView title;
        public ImageView icon;
        public TextView coinMax;

        public ViewHolder(View v) {
            container = v.findViewById(R.id.gig_cat_container);
            title = (TextView) v.findViewById(com.moolocker.R.id.title);
            icon = (ImageView) v.findViewById(com.moolocker.R.id.icon);
            coinMax = (TextView) v.findViewById(R.id.coin_max);
        }
    }
}
