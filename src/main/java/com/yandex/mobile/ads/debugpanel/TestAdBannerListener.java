/*
 * Relays banner load outcomes to a TestAdActivity, tagging each callback with the position fixed
 * at construction; impressions and clicks are ignored.
 */
package com.yandex.mobile.ads.debugpanel;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public final class TestAdBannerListener implements BannerAdEventListener {

    public final TestAdActivity activity;

    /**
     * Passed unchanged with every forwarded callback, identifying which banner reported.
     */
    public final int position;

    public TestAdBannerListener(TestAdActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onAdLoaded() {
        TestAdActivity.access$4100(activity, position);
    }

    @Override
    public void onImpression(ImpressionData impressionData) {
    }

    @Override
    public void onAdFailedToLoad(AdRequestError rtbRequestError) {
        // The load error is handed over together with the position, and nothing is retried here.
        TestAdActivity.a(activity, rtbRequestError, position);
    }

    @Override
    public void onAdClicked() {
    }
}
