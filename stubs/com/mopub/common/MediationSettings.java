// Stand-in for the MoPub SDK's MediationSettings.
package com.mopub.common;

public interface MediationSettings {
}
