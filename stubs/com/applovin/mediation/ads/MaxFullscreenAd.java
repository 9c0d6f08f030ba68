// The stand-in's own base for AppLovin MAX's interstitial and rewarded ads (not an SDK class): load
// an ad made from the unit id and extra parameters, show it once (displayed, revenue, hidden).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * The value is dropped here, unlike the MAX SDK, which passes local extra parameters to its
     * adapters.
     */
    public void setLocalExtraParameter(String key, Object value) {
    }

    public void loadAd() {
        post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, MaxError.invalidAdUnitId());
                return;
            }
            loadedAd = new MaxAd(adUnitId, MaxAd.revenueFor(extraParameters), null);
            if (listener != null) listener.onAdLoaded(loadedAd);
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /**
     * The activity is ignored, and displayed, revenue and hidden all arrive in one posted run with
     * nothing on screen, whereas MAX reports hidden when the user closes the full-screen ad.
     */
    public void showAd(String placement, Activity activity) {
        MaxAd loaded = loadedAd;
        loadedAd = null;
        post(() -> {
            if (loaded == null) {
                if (listener != null) listener.onAdDisplayFailed(new MaxAd(adUnitId, 0, null), MaxError.notReady());
                return;
            }
            MaxAd ad = loaded.withPlacement(placement);
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            beforeHidden(ad);
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    /** Called between the revenue and the close of a show. */
    void beforeHidden(MaxAd ad) {
    }

    public void destroy() {
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
