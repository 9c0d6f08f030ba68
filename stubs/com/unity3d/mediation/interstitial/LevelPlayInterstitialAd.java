// Stand-in for Unity LevelPlay's LevelPlayInterstitialAd (not served): loads an ad made from its unit
// id and shows it once: displayed, impression data, closed.
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

/**
 * Nothing appears: a show reports displayed, impression and closed at once, whereas a real ad
 * closes when dismissed; loads fail only for a blank unit id.
 */
public class LevelPlayInterstitialAd {
    private final String adUnitId;
    private LevelPlayInterstitialAdListener listener;
    private LevelPlayAdInfo loaded;

    public LevelPlayInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (listener != null) listener.onAdLoadFailed(LevelPlayAdError.invalidAdUnitId(adUnitId));
                return;
            }
            loaded = new LevelPlayAdInfo(adUnitId);
            if (listener != null) listener.onAdLoaded(loaded);
        });
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    public void showAd(Activity activity, String placementName) {
        LevelPlayAdInfo ad = loaded;
        loaded = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad == null) {
                if (listener != null) listener.onAdDisplayFailed(LevelPlayAdError.notReady(adUnitId), new LevelPlayAdInfo(adUnitId));
                return;
            }
            LevelPlayAdInfo shown = ad.withPlacement(placementName);
            if (listener != null) listener.onAdDisplayed(shown);
            shown.reportImpression();
            if (listener != null) listener.onAdClosed(shown);
        });
    }
}
