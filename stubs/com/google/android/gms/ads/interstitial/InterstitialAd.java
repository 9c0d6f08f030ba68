// Stand-in for Google Mobile Ads' InterstitialAd (not served); see FullscreenAd. A show reports
// showed, impression, paid, dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullscreenAd;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd extends FullscreenAd {
    private InterstitialAd(AdRequest request) {
        super(request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        post(() -> {
            LoadAdError error = loadError(context, adUnitId);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new InterstitialAd(request));
            }
        });
    }

    /**
     * The activity is ignored and no screen opens, unlike Google Mobile Ads, which presents the ad
     * over it.
     */
    public void show(Activity activity) {
        present(null);
    }
}
