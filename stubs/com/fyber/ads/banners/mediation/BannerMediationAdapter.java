// Stand-in for the Fyber SDK's BannerMediationAdapter base class.
package com.fyber.ads.banners.mediation;

import com.fyber.mediation.MediationAdapter;

public abstract class BannerMediationAdapter<V extends MediationAdapter> {
}
