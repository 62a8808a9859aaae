/*
 * Stand-in for the Yandex Mobile Ads SDK's debug panel (ad service, not rebuilt): the screen that
 * TestAdBannerListener reports to; it logs each banner's result by position.
 */
package com.yandex.mobile.ads.debugpanel;

import android.app.Activity;
import android.util.Log;
import com.yandex.mobile.ads.common.AdRequestError;

public class TestAdActivity extends Activity {
    static void access$4100(TestAdActivity activity, int position) {
        Log.i("TestAdActivity", "banner " + position + " loaded");
    }

    static void a(TestAdActivity activity, AdRequestError error, int position) {
        Log.w("TestAdActivity", "banner " + position + " failed: " + error.getCode() + " " + error.getDescription());
    }
}
