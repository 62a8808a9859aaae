/* Stand-in for the Yandex Mobile Ads SDK (ad service, not rebuilt): only the members this app calls. */
package com.yandex.mobile.ads.banner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface BannerAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(@NonNull AdRequestError error);

    void onAdClicked();

    void onImpression(@Nullable ImpressionData impressionData);
}
