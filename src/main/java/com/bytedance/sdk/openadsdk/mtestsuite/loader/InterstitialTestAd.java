/*
 * Wraps the SDK's interstitial ad for the test suite. load requests it by the slot's id; on
 * success it keeps the ad, attaches an interaction callback that forwards each show, click,
 * revenue and dismiss callback to the listener under the callback's own name, then reports
 * onAdLoaded. show and getEcpmInfo then act on the kept ad.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.loader;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.mtestsuite.model.WaterfallConfig;

/**
 * A fullscreen (interstitial) test ad.
 */
public class InterstitialTestAd extends ShowableAd {

    private PAGInterstitialAd ad;

    @Override
    public void load(Activity activity, WaterfallConfig config, PAGBannerSize bannerSize, final AdLoadListener listener) {
        // The activity and banner size are not used for this type.
        PAGInterstitialAd.loadAd(config.getSlotId(), new PAGInterstitialRequest(), new PAGInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(PAGInterstitialAd loaded) {
                ad = loaded;
                // The interaction callback is attached before onAdLoaded is reported, so a show
                // started from that result already has its events forwarded.
                ad.setAdInteractionCallback(new PAGInterstitialAdInteractionCallback() {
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
                        // The revenue data is dropped here; the list reads it later through
                        // getEcpmInfo.
                        listener.onAdEvent("onAdReturnRevenue", null);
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
        // Valid only after a successful load, when ad is set; the container is not used.
        ad.show(activity);
    }

    @Override
    public PAGAdEcpmInfo getEcpmInfo() {
        return ad == null ? null : ad.getPagRevenueInfo().getWinEcpm();
    }
}
