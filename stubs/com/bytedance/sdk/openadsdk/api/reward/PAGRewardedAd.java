// Stand-in for Pangle's PAGRewardedAd (not served): loads an ad made from its unit id and shows it
// once: showed, revenue, reward, dismissed.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.sdk.openadsdk.api.PangleAd;
import com.bytedance.sdk.openadsdk.api.init.PAGMSdk;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;

public class PAGRewardedAd implements PangleAd {
    private final PAGRevenueInfo revenueInfo;
    private PAGRewardedAdInteractionCallback callback;
    private boolean shown;

    private PAGRewardedAd(String adUnitId) {
        revenueInfo = new PAGRevenueInfo(adUnitId);
    }

    /**
     * Loads always succeed here for any non-blank id, with no network request, unlike Pangle,
     * which fetches an ad and can fail for lack of fill.
     */
    public static void loadAd(String adUnitId, PAGRewardedRequest request, PAGRewardedAdLoadCallback callback) {
        PAGMSdk.onLoad(adUnitId, "rewarded");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                callback.onError(PAGErrorModel.invalidAdUnitId());
            } else {
                callback.onAdLoaded(new PAGRewardedAd(adUnitId));
            }
        });
    }

    public PAGRevenueInfo getPagRevenueInfo() {
        return revenueInfo;
    }

    public void setAdInteractionCallback(PAGRewardedAdInteractionCallback callback) {
        this.callback = callback;
    }

    /**
     * Every show event fires at once with a reward amount of 1 and no screen, unlike Pangle, which
     * opens the ad full screen and waits for the user.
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
            if (callback != null) callback.onUserEarnedReward(new PAGRewardItem(1));
            if (callback != null) callback.onAdDismissed();
        });
    }
}
