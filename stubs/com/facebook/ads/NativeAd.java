// Stand-in for Facebook Audience Network's NativeAd: a loaded ad whose id and texts are made from
// its placement id and number; no image and no network. A view registered for interaction is
// clickable.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;

public class NativeAd {
    private final String placementId;
    private final int number;

    NativeAd(String placementId, int number) {
        this.placementId = placementId;
        this.number = number;
    }

    public String getId() {
        return placementId + "-" + number;
    }

    public String getAdTitle() {
        return "Sponsored " + number;
    }

    public String getAdSubtitle() {
        return "Ad " + number + " for " + placementId;
    }

    public String getAdCallToAction() {
        return "Learn More";
    }

    public Image getAdIcon() {
        return null;
    }

    public boolean isAdLoaded() {
        return true;
    }

    public void registerViewForInteraction(View view) {
        view.setClickable(true);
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
