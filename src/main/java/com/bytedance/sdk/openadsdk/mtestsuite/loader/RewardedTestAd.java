/*
 * Wraps the SDK's rewarded ad for the test suite. load requests it by the slot's id; on success it
 * keeps the ad, attaches an interaction callback and then reports onAdLoaded, while a failed
 * request reports onError with its error model. Each later callback, the reward ones included,
 * goes to onAdEvent under its own name, with an error model only for the two failure callbacks.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.loader;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.bytedance.sdk.openadsdk.mtestsuite.model.WaterfallConfig;

/**
 * A rewarded video test ad.
 */
public class RewardedTestAd extends ShowableAd {

    private PAGRewardedAd ad;

    @Override
    public void load(Activity activity, WaterfallConfig config, PAGBannerSize bannerSize, final AdLoadListener listener) {
        // The activity and banner size are not passed to the request.
        PAGRewardedAd.loadAd(config.getSlotId(), new PAGRewardedRequest(), new PAGRewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(PAGRewardedAd loaded) {
                ad = loaded;
                // Attached before the load is reported, so events from a show begun on onAdLoaded
                // are not missed.
                ad.setAdInteractionCallback(new PAGRewardedAdInteractionCallback() {
                    @Override
                    public void onAdShowed() {
                        listener.onAdEvent("onAdShowed", null);
                    }

                    @Override
                    public void onAdShowFailed(PAGErrorModel error) {
                        listener.onAdEvent("onAdShowFailed", error);
                    }

                    @Override
                    public void onAdClicked() {
                        listener.onAdEvent("onAdClicked", null);
                    }

                    @Override
                    public void onAdReturnRevenue(PAGAdEcpmInfo ecpmInfo) {
                        listener.onAdEvent("onAdReturnRevenue", null);
                    }

                    @Override
                    public void onUserEarnedReward(PAGRewardItem item) {
                        // The reward item is not passed on; only the fact that the reward was
                        // earned reaches the listener.
                        listener.onAdEvent("onUserEarnedReward", null);
                    }

                    @Override
                    public void onUserEarnedRewardFail(PAGErrorModel error) {
                        listener.onAdEvent("onUserEarnedRewardFail", error);
                    }

                    @Override
                    public void onAdDismissed() {
                        listener.onAdEvent("onAdDismissed", null);
                    }
                });
                listener.onLoadResult("onAdLoaded", null);
            }

            @Override
            public void onError(PAGErrorModel error) {
                listener.onLoadResult("onError", error);
            }
        });
    }

    @Override
    public void show(Activity activity, ViewGroup container) {
        // Needs a prior successful load, since ad stays null until onAdLoaded; the container is
        // not used.
        ad.show(activity);
    }

    @Override
    public PAGAdEcpmInfo getEcpmInfo() {
        // Null until loaded; afterwards the winning eCPM info from the ad's revenue info.
        return ad == null ? null : ad.getPagRevenueInfo().getWinEcpm();
    }
}
