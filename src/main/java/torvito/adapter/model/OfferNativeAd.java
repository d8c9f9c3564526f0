/*
 * Binds one native ad into a row: icon, title, subtitle and call-to-action text come from the
 * NativeAd, and the call-to-action button is registered with the ad for interaction. The AdChoices
 * view is built once per instance and added on the first bind whose holder has a container for it.
 */
package torvito.adapter.model;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.moolocker.R;

public class OfferNativeAd {
    private Context context;
    private AdChoicesView adChoicesView;
    private NativeAd nativeAd;

    public OfferNativeAd(Context context, NativeAd nativeAd) {
        this.context = context;
        this.nativeAd = nativeAd;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.iconView != null) {
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), holder.iconView);
        }
        if (holder.titleView != null) {
            holder.titleView.setText(nativeAd.getAdTitle());
        }
        if (holder.subtitleView != null) {
            holder.subtitleView.setText(nativeAd.getAdSubtitle());
        }

        if (holder.ctaButton != null) {
            holder.ctaButton.setText(nativeAd.getAdCallToAction());
            // Only the button is registered for interaction, not the whole row.
            nativeAd.registerViewForInteraction(holder.ctaButton);
        }

        // Guarded by the field so rebinding doesn't add a second AdChoices view; once it exists,
        // binding to a different holder adds none there.
        if (holder.adChoicesContainer != null && adChoicesView == null) {
            adChoicesView = new AdChoicesView(context, nativeAd, true);
            holder.adChoicesContainer.addView(adChoicesView);
        }
    }

    /**
     * Each view may be null when the layout lacks its id, and bind skips null views.
     */
    public static class ViewHolder {
        public RelativeLayout adChoicesContainer;
        public ImageView iconView;
        public TextView titleView;
        public TextView subtitleView;
        public Button ctaButton;

        public ViewHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.icon);
            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(com.moolocker.R.id.subtitle);
            ctaButton = (Button) view.findViewById(com.moolocker.R.id.cta);

            adChoicesContainer = (RelativeLayout) view.findViewById(com.moolocker.R.id.adchoices);
        }
    }
}
