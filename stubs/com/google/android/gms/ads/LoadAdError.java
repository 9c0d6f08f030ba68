// Stand-in for Google Mobile Ads' LoadAdError: why a load failed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** What a load with a blank ad unit id answers. */
    public static LoadAdError invalidAdUnitId() {
        return new LoadAdError(1, "Invalid ad unit id");
    }

    /** What a load without a network connection answers. */
    public static LoadAdError networkError() {
        return new LoadAdError(2, "Network error");
    }
}
