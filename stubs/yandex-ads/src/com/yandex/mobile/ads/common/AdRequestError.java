/* Stand-in for the Yandex Mobile Ads SDK (ad service, not rebuilt): only the members this app calls. */
package com.yandex.mobile.ads.common;

public class AdRequestError {
    /** No ad to serve for the request. */
    public static final int NO_FILL = 4;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
