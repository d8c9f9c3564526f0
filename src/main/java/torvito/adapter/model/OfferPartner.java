/*
 * Binds a partner offer card that comes either from a fixed partner type (1 to 3) or from an
 * Affiliate, choosing the icon and the coin estimate to show. The type constructor leaves
 * affiliate null and the affiliate constructor leaves partnerType 0. bind therefore checks the
 * type first and falls back to the affiliate. The coin estimate is read from the cached notice on
 * each bind.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.Affiliate;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;

import com.moolocker.R;

public class OfferPartner {
    // 1 = TrialPay, 2 = Peanut Labs, 3 = AdscendMedia
    private int partnerType;
    private Affiliate affiliate;

    public OfferPartner(int partnerType) {
        this.partnerType = partnerType;
    }

    public OfferPartner(Affiliate affiliate) {
        this.affiliate = affiliate;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.card != null) {
            // The card carries the row position as its tag.
            holder.card.setTag(position);
        }
        if (holder.icon != null) {
            // The wide icon is shown by default and only the affiliate branch switches to the
            // square one; with type 0 and no affiliate, nothing is loaded and the wide icon keeps
            // whatever image it last showed.
            holder.icon.setVisibility(View.VISIBLE);
            holder.iconSquare.setVisibility(View.GONE);
            if (partnerType == 1) {
                App.getPicasso().load(R.drawable.pt_trialpay).into(holder.icon);
            } else if (partnerType == 2) {
                App.getPicasso().load(R.drawable.pt_peanutlabs).into(holder.icon);
            } else if (partnerType == 3) {
                App.getPicasso().load(R.drawable.pt_adscend).into(holder.icon);
            } else if (affiliate != null) {
                holder.iconSquare.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
                App.getPicasso().load(affiliate.image).into(holder.iconSquare);
            }
        }

        NoticeResponse notice = NoticeBackend.getCachedUpdate();
        if (notice != null && holder.coinText != null) {
            holder.coinContainer.setVisibility(View.VISIBLE);
            // Stays 0 when the notice's estimate for the type isn't positive, so the text keeps
            // its old value while the container stays visible; e.g. type 2 with an estimate of 0
            // shows the container but sets no text.
            int coinEstimate = 0;
            if (partnerType == 1 && notice.trialpay.coin_estimate > 0) {
                coinEstimate = notice.trialpay.coin_estimate;
            } else if (partnerType == 2 && notice.peanutlab.coin_estimate > 0) {
                coinEstimate = notice.peanutlab.coin_estimate;
            } else if (partnerType == 3 && notice.adscendmedia.coin_estimate > 0) {
                coinEstimate = notice.adscendmedia.coin_estimate;
            } else if (affiliate != null) {
                holder.coinContainer.setVisibility(View.GONE);
            }
            if (coinEstimate > 0) {
                holder.coinText.setText(String.valueOf(coinEstimate));
            }
        }
    }

    public int getPartnerType() {
        return partnerType;
    }

    public Affiliate getAffiliate() {
        return affiliate;
    }

    public static class ViewHolder {
        public CardView card;
        public ImageView icon;
        public ImageView iconSquare;
        public TextView coinText;
        public View coinContainer;

        public ViewHolder(View view) {
            card = (CardView) view.findViewById(R.id.card);

            icon = (ImageView) view.findViewById(com.moolocker.R.id.icon);
            iconSquare = (ImageView) view.findViewById(R.id.icon_square);
            coinText = (TextView) view.findViewById(R.id.coin);
            coinContainer = view.findViewById(R.id.coin_container);
        }
    }
}
