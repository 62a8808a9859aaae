/* Stand-in for the Yandex Mobile Ads SDK (ad service, not rebuilt): only the members this app calls. */
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
