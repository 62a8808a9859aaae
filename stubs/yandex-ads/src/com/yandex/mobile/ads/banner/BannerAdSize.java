/*
 * Stand-in for the Yandex Mobile Ads SDK (ad service, not rebuilt): a banner size in dp; an
 * inline banner may take up to its maximum height, a sticky one is 50 dp high.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    private final int width;
    private final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerAdSize inlineSize(Context context, int width, int maxHeight) {
        return new BannerAdSize(width, maxHeight);
    }

    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize(width, 50);
    }

    public int getHeight() {
        return height;
    }
}
