// Stand-in for AppLovin MAX's MaxNativeAd: a loaded native ad's rating (none here) and its expiry,
// an hour after loading.
package com.applovin.mediation.nativeAds;

import android.os.SystemClock;

public class MaxNativeAd {
    private static final long LIFETIME_MS = 60 * 60 * 1000;
    private final long loadedAt = SystemClock.elapsedRealtime();

    public Double getStarRating() {
        return null;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - loadedAt >= LIFETIME_MS;
    }
}
