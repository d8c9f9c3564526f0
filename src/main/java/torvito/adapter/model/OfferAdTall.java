/*
 * Binds one ad into a tall offer card: icon, title, coin amount, coin image, options button and a
 * double-bonus badge. It remembers the last holder it bound so that setLoadingVisible can later
 * show or hide that card's loading view. The position is stored as a tag on the card and on the
 * options view so click handlers can find the row.
 */
package torvito.adapter.model;

import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Ad;
import torvito.core.App;

import com.moolocker.R;

import moo.locker.util.AppResources;

public class OfferAdTall{
    private Ad ad;
    /**
     * The holder from the most recent bindView; until the first bind it is null and
     * setLoadingVisible does nothing.
     */
    private ViewHolder boundHolder;
    private boolean visible = true;

    public OfferAdTall(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }

    public void setLoadingVisible(boolean isVisible){
        if(boundHolder != null &&
                boundHolder.loading != null){
            boundHolder.loading.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void bindView(ViewHolder holder, int position) {
        boundHolder = holder;
        if (holder.card != null) {
            // The card's position tag identifies the row when the card is clicked.
            holder.card.setTag(position);
        }

        // The icon loads only for a non-empty URL; otherwise a reused holder's icon is cleared.
        if (holder.icon != null && ad.icon != null && !ad.icon.isEmpty()) {
            App.getPicasso().load(ad.icon).into(holder.icon);
        } else if (holder.icon != null) {
            App.getPicasso().cancelRequest(holder.icon);
            holder.icon.setImageDrawable(null);
        }

        if (holder.title != null) {
            holder.title.setText(ad.title);
        }

        if (holder.coin != null) {
            holder.coin.setText(ad.coin);
        }

        if (holder.coinImage != null) {
            // Low-performance ads show the unknown-coin image instead of the coin-add image.
            if (ad.low_performance) {
                App.getPicasso().load(R.drawable.img_coin_unknown).into(holder.coinImage);
            } else {
                App.getPicasso().load(R.drawable.img_coin_add).into(holder.coinImage);
            }
        }

        if (holder.options != null) {
            // The options icon is tinted grey with SRC_ATOP, and its position tag lets the options
            // click find this row.
            holder.options.setColorFilter(AppResources.getColor(moo.locker.R.color.text_grey), PorterDuff.Mode.SRC_ATOP);
            holder.options.setTag(position);
        }

        if(holder.doubleBonusIndicator != null) {
            // The badge is hidden explicitly when there is no double bonus, so a reused holder
            // does not keep it.
            if (ad.double_bonus) {
                holder.doubleBonusIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.doubleBonusIndicator.setVisibility(View.GONE);
            }
        }
    }

    public static class ViewHolder {
        public CardView card;
        public ImageView icon;
        public TextView title;
        public TextView doubleBonusIndicator;
        public TextView coin;
        public ImageView coinImage;
        public ImageView options;
        public View loading;

        public ViewHolder(View v) {
            card = (CardView) v.findViewById(R.id.card);
            icon = (ImageView) v.findViewById(com.moolocker.R.id.icon);
            coinImage = (ImageView) v.findViewById(R.id.coin_image);
            title = (TextView) v.findViewById(com.moolocker.R.id.title);
            coin = (TextView) v.findViewById(R.id.coin);
            options = (ImageView) v.findViewById(R.id.offer_ad_options);
            loading = v.findViewById(R.id.offer_ad_loading);
            doubleBonusIndicator = (TextView) v.findViewById(R.id.doble_bonus_indicator);
        }
    }
}
