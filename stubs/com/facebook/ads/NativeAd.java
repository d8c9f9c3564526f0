// Stand-in for Facebook Audience Network's NativeAd. The stand-in NativeAdsManager never fills, so
// no ad is ever loaded.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;

public class NativeAd {

    private NativeAd() {
    }

    public String getId() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSubtitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void registerViewForInteraction(View view) {
    }

    public void destroy() {
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public static class Image {
    }

    public enum MediaCacheFlag {
        NONE,
        ICON,
        IMAGE,
        VIDEO;

        public static final EnumSet<MediaCacheFlag> ALL = EnumSet.allOf(MediaCacheFlag.class);
    }
}
