// Stand-in for MoPub's Chartboost rewarded-video adapter (only its mediation settings are used).
package com.mopub.mobileads;

import com.mopub.common.MediationSettings;

public class ChartboostRewardedVideo {

    public static final class ChartboostMediationSettings implements MediationSettings {
        private final String customId;

        public ChartboostMediationSettings(String customId) {
            this.customId = customId;
        }
    }
}
