/*
 * Binds a native ad into a taller layout, overlaying the AdChoices view on the bottom-right corner
 * of the icon wrapper and filling the icon, title and call-to-action from the NativeAd. The
 * call-to-action button carries the row position as its tag and is registered with the ad for
 * interaction.
 */
package torvito.adapter.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.moolocker.R;

public class OfferNativeAdTall {
    private Context context;
    private NativeAd nativeAd;
    private AdChoicesView adChoicesView;

    public OfferNativeAdTall(Context context, NativeAd nativeAd) {
        this.context = context;
        this.nativeAd = nativeAd;
    }

    public void bind(ViewHolder holder, int position) {
        // Created only on the first bind with an icon wrapper, so rebinding doesn't stack copies;
        // a holder bound later gets none.
        if (holder.iconWrap != null && adChoicesView == null) {
            adChoicesView = new AdChoicesView(context, nativeAd);
            // Pins the AdChoices view to the bottom and right edges of the wrapper.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            holder.iconWrap.addView(adChoicesView, params);
        }

        if (holder.iconView != null) {
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), holder.iconView);
        }
        if (holder.titleView != null) {
            holder.titleView.setText(nativeAd.getAdTitle());
        }
        if (holder.ctaButton != null) {
            holder.ctaButton.setText(nativeAd.getAdCallToAction());
            holder.ctaButton.setTag(position);
            nativeAd.registerViewForInteraction(holder.ctaButton);
        }
    }

    /**
     * iconWrap must be a RelativeLayout, because the AdChoices layout params use RelativeLayout
     * rules.
     */
    public static class ViewHolder {
        public RelativeLayout iconWrap;
        public ImageView iconView;
        public TextView titleView;
        public Button ctaButton;

        public ViewHolder(View view) {
            iconWrap = (RelativeLayout) view.findViewById(R.id.icon_wrap);
            iconView = (ImageView) view.findViewById(com.moolocker.R.id.icon);
            titleView = (TextView) view.findViewById(com.moolocker.R.id.title);
            ctaButton = (Button) view.findViewById(R.id.cta);
        }
    }
}
