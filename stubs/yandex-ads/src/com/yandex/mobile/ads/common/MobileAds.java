/*
 * Stand-in for the Yandex Mobile Ads SDK (ad service, not rebuilt): initialization has nothing to
 * set up and reports completion on the main looper, as the real SDK calls back there.
 */
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
