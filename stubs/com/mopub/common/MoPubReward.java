// Stand-in for the MoPub SDK's MoPubReward (never handed out: the stand-in has no videos).
package com.mopub.common;

public final class MoPubReward {

    private MoPubReward() {
    }
}
