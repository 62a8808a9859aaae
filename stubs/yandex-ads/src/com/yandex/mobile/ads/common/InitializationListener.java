/* Stand-in for the Yandex Mobile Ads SDK (ad service, not rebuilt): the init callback. */
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
