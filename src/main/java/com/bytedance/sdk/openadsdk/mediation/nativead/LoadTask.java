package com.bytedance.sdk.openadsdk.mediation.nativead;

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.bytedance.sdk.openadsdk.mediation.internal.load.loader.RewardAdLoader;
import com.bytedance.sdk.openadsdk.mediation.internal.manager.AdnRegistry;
import com.bytedance.sdk.openadsdk.mediation.internal.thread.MainThreadExecutor;
import com.bytedance.sdk.openadsdk.mediation.internal.model.AdRevenueInfo;
import com.bytedance.sdk.openadsdk.mediation.internal.model.AdSlot;
import com.bytedance.sdk.openadsdk.mediation.internal.load.config.LoaderConfig;
import com.bytedance.sdk.openadsdk.mediation.common.listener.LoadListener;

/**
 * Handed to ThreadManager by loadAd. onStart fills the ad's slot, loader and revenueInfo before
 * loading begins.
 */
class LoadTask implements LoadListener {
    final PAGNativeAdLoadListener listener;
    final MediationNativeAd nativeAd;
    final PAGNativeRequest request;
    final String adUnitId;

    LoadTask(MediationNativeAd nativeAd, PAGNativeAdLoadListener adLoadListener, PAGNativeRequest request, String adUnitId) {
        this.nativeAd = nativeAd;
        this.listener = adLoadListener;
        this.request = request;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onStart() {
        // In a blocked region the ad gets no slot or loader, and the listener receives 41007 on
        // the main thread.
        if (AdnRegistry.getInstance().getConfig().isRegionBlocked()) {
            MainThreadExecutor.post(new RegionBlockedRunnable(this));
            return;
        }

        // Order matters: the loader is built from the slot and revenueInfo from the loader, and
        // both must exist before loadAd, whose callbacks use them.
        nativeAd.adSlot = new AdSlot(request, adUnitId, 5);
        nativeAd.loader = RewardAdLoader.create(new LoaderConfig(), nativeAd.adSlot);
        nativeAd.revenueInfo = new AdRevenueInfo(nativeAd.loader, "Native");
        nativeAd.loader.loadAd(new LoadCallback(this));
    }
}
