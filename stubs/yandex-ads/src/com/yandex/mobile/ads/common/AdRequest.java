/* Stand-in for the Yandex Mobile Ads SDK (ad service, not rebuilt): only the members this app calls. */
package com.yandex.mobile.ads.common;

public final class AdRequest {
    private final String adUnitId;
    private final AdTheme preferredTheme;

    private AdRequest(String adUnitId, AdTheme preferredTheme) {
        this.adUnitId = adUnitId;
        this.preferredTheme = preferredTheme;
    }

    public static final class Builder {
        private final String adUnitId;
        private AdTheme preferredTheme;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setPreferredTheme(AdTheme theme) {
            preferredTheme = theme;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(adUnitId, preferredTheme);
        }
    }
}
