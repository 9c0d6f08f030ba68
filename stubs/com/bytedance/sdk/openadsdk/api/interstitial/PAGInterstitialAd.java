// Stand-in for Pangle's PAGInterstitialAd (not served): loads an ad made from its unit id and shows
// it once: showed, revenue, dismissed.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.sdk.openadsdk.api.PangleAd;
import com.bytedance.sdk.openadsdk.api.init.PAGMSdk;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;

public class PAGInterstitialAd implements PangleAd {
    private final PAGRevenueInfo revenueInfo;
    private PAGInterstitialAdInteractionCallback callback;
    private boolean shown;

    private PAGInterstitialAd(String adUnitId) {
        revenueInfo = new PAGRevenueInfo(adUnitId);
    }

    public static void loadAd(String adUnitId, PAGInterstitialRequest request, PAGInterstitialAdLoadCallback callback) {
        PAGMSdk.onLoad(adUnitId, "interstitial");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                callback.onError(PAGErrorModel.invalidAdUnitId());
            } else {
                callback.onAdLoaded(new PAGInterstitialAd(adUnitId));
            }
        });
    }

    public PAGRevenueInfo getPagRevenueInfo() {
        return revenueInfo;
    }

    public void setAdInteractionCallback(PAGInterstitialAdInteractionCallback callback) {
        this.callback = callback;
    }

    /**
     * The activity is ignored, and showed, revenue and dismissed come in one posted run with
     * nothing on screen, while Pangle reports dismissed only when the user closes the full-screen
     * ad.
     */
    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shown) {
                if (callback != null) callback.onAdShowFailed(PAGErrorModel.alreadyShown());
                return;
            }
            shown = true;
            if (callback != null) callback.onAdShowed();
            if (callback != null) callback.onAdReturnRevenue(revenueInfo.getWinEcpm());
            if (callback != null) callback.onAdDismissed();
        });
    }
}
