// The stand-in's own base for Google Mobile Ads' interstitial and rewarded ads (not an SDK class): an
// ad made from the request, shown once: showed, impression, paid, (reward,) dismissed. A load fails
// for a blank ad unit id, and with no network connection as the SDK's loads do.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public abstract class FullscreenAd {
    private final AdValue value;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullscreenAd(AdRequest request) {
        value = AdValue.of(request);
        responseInfo = new ResponseInfo(request);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** Shows the ad on the main thread; the reward, if any, comes before the dismissal. */
    protected void present(Runnable reward) {
        post(() -> {
            if (shown) {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown"));
                }
                return;
            }
            shown = true;
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdImpression();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(value);
            if (reward != null) reward.run();
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }

    /** Why a load fails, or null when it fills. */
    protected static LoadAdError loadError(Context context, String adUnitId) {
        if (adUnitId == null || adUnitId.trim().isEmpty()) return LoadAdError.invalidAdUnitId();
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network == null || !network.isConnected() ? LoadAdError.networkError() : null;
    }

    protected static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
