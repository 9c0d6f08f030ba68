// Stand-in for AppLovin MAX's MaxNativeAd: a loaded native ad's texts (made from its ad unit id), its
// rating (none here) and its expiry, an hour after loading.
package com.applovin.mediation.nativeAds;

import android.os.SystemClock;

public class MaxNativeAd {
    private static final long LIFETIME_MS = 60 * 60 * 1000;
    private final long loadedAt = SystemClock.elapsedRealtime();
    final String title;
    final String body;
    final String advertiser = "AppLovin";
    final String callToAction = "Open";

    MaxNativeAd(String adUnitId) {
        title = "Ad " + adUnitId;
        body = "A native ad for " + adUnitId;
    }

    public Double getStarRating() {
        return null;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - loadedAt >= LIFETIME_MS;
    }
}
