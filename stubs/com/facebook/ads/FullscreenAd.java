// The stand-in's own base for Audience Network's interstitial and rewarded ads (not an SDK class):
// a load answers on the main thread (a blank placement id fails); a loaded ad shows once.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class FullscreenAd implements Ad {
    private final String placementId;
    private boolean loaded;
    private boolean invalidated;

    FullscreenAd(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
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

    void load(AdListener listener) {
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

    /** False when no ad is loaded; else the show's events follow on the main thread. */
    public boolean show() {
        if (!loaded || invalidated) return false;
        loaded = false;
        invalidated = true;
        post(this::reportShow);
        return true;
    }

    abstract void reportShow();

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
