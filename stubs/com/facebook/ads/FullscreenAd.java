// The stand-in's own base for Audience Network's interstitial and rewarded ads (not an SDK class):
// a load answers on the main thread (a blank placement id fails); a loaded ad shows once.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class FullscreenAd<L extends AdListener> implements Ad {
    private final String placementId;
    L listener;
    private boolean loaded;
    private boolean invalidated;

    FullscreenAd(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public LoadConfigBuilder<L> buildLoadAdConfig() {
        return new LoadConfigBuilder<>();
    }

    public void loadAd(LoadConfig<L> config) {
        L listener = config.listener;
        this.listener = listener;
        post(() -> {
            if (invalidated || listener == null) return;
            if (placementId == null || placementId.trim().isEmpty()) {
                listener.onError(this, new AdError(1002, "Invalid placement id"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public void destroy() {
        loaded = false;
        invalidated = true;
    }

    /** False when no ad is loaded; else the show's events follow on the main thread. */
    public boolean show() {
        if (!loaded || invalidated) return false;
        loaded = false;
        invalidated = true;
        post(() -> {
            if (listener != null) reportShow(listener);
        });
        return true;
    }

    abstract void reportShow(L listener);

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
