// Stand-in for Google Play services' AdvertisingIdClient: there are no Play services here, so
// asking for the advertising id always fails as it would on such a device.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException,
            IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // 1 is ConnectionResult.SERVICE_MISSING.
        throw new GooglePlayServicesNotAvailableException(1);
    }

    public static final class Info {
        private final String id;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
