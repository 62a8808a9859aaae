/*
 * Stand-in for the Yandex Mobile Ads SDK (ad service, not rebuilt): a plain View that serves no
 * ads. Every load ends, on the main looper, in onAdFailedToLoad with NO_FILL, so the app's own
 * no-ad path runs. destroy drops the listener.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends View {
    private BannerAdSize adSize;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdSize(BannerAdSize size) {
        adSize = size;
    }

    public BannerAdSize getAdSize() {
        return adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new AdRequestError(AdRequestError.NO_FILL, "No fill: no ad to show"));
        });
    }

    public void destroy() {
        listener = null;
    }
}
