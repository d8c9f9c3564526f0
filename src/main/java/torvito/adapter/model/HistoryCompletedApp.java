/*
 * Wraps one completed ad for the history list and fills a card with its icon, title, and coin and
 * gem rewards. ViewHolder looks up the card views once, and bind shows or hides the coin and gem
 * columns based on the ad's values.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Ad;
import torvito.core.App;

import java.text.NumberFormat;
import java.util.Locale;

import moo.locker.R;

public class HistoryCompletedApp {

    private Ad ad;

    public HistoryCompletedApp(Ad ad) {
        this.ad = ad;
    }

    /**
     * Each branch sets visibility as well as content, because recycled views may still be GONE
     * from a previous row.
     */
    public void bind(ViewHolder holder, int position) {
        if (holder.icon != null) {
            App.getPicasso().load(ad.icon).into(holder.icon);
        }

        if (holder.title != null) {
            holder.title.setText(ad.title);
        }

        // The coins view gates the whole reward block. When it exists, coinContainer, coinImage,
        // gemContainer, gemImage and gems are used without null checks, so any layout with the
        // coin id needs them too.
        if (holder.coins != null) {
            holder.coinContainer.setVisibility(View.VISIBLE);
            App.getPicasso().load(R.drawable.img_coin_completed).into(holder.coinImage);
            // Formats with US grouping whatever the device locale, e.g. 12500 becomes "12,500".
            holder.coins.setText(NumberFormat.getNumberInstance(Locale.US).format(ad.coins));

            // gems is boxed and may be null; both null and zero hide the gem column.
            if (ad.gems != null && ad.gems > 0) {
                holder.gemContainer.setVisibility(View.VISIBLE);
                App.getPicasso().load(com.moolocker.R.drawable.img_gem).into(holder.gemImage);
                holder.gems.setText(String.valueOf(ad.gems));

                //hide redundant coin column in case of (completed with)0 coins and x(>0) gems
                if (ad.coins == 0) {
                    holder.coinContainer.setVisibility(View.GONE);
                }
            } else {
                holder.gemContainer.setVisibility(View.GONE);
            }
        }
    }

    public Ad getAd() {
        return ad;
    }

    public static class ViewHolder {
        public CardView card;
        public View gemContainer;
        public View coinContainer;
        public ImageView icon;
        public TextView title;
        public TextView coins;
        public ImageView coinImage;
        public TextView gems;
        public ImageView gemImage;

        /**
         * Views missing from the inflated layout come back null, which bind checks for only icon,
         * title and coins.
         */
        public ViewHolder(View view) {
            card = (CardView) view.findViewById(com.moolocker.R.id.card);
            gemContainer = view.findViewById(com.moolocker.R.id.gem_container);
            coinContainer = view.findViewById(com.moolocker.R.id.coin_container);
            icon = (ImageView) view.findViewById(com.moolocker.R.id.image);
            title = (TextView) view.findViewById(R.id.message);
            coins = (TextView) view.findViewById(com.moolocker.R.id.coin);
            coinImage = (ImageView) view.findViewById(com.moolocker.R.id.coin_image);
            gems = (TextView) view.findViewById(com.moolocker.R.id.gem);
            gemImage = (ImageView) view.findViewById(com.moolocker.R.id.gem_image);
        }
    }
}
