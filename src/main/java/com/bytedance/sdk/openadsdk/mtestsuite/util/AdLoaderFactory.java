package com.bytedance.sdk.openadsdk.mtestsuite.util;

import com.bytedance.sdk.openadsdk.mtestsuite.loader.InterstitialTestAd;
import com.bytedance.sdk.openadsdk.mtestsuite.loader.RewardedTestAd;
import com.bytedance.sdk.openadsdk.mtestsuite.loader.ShowableAd;
import com.bytedance.sdk.openadsdk.mtestsuite.model.WaterfallConfig;

/**
 * Makes the test ad for a slot's ad type; null for a type the SDK gives no loader for.
 */
public class AdLoaderFactory {

    public static ShowableAd create(WaterfallConfig config) {
        switch (config.getAdType()) {
            case AdTypeUtils.INTERSTITIAL:
                return new InterstitialTestAd();
            case AdTypeUtils.REWARDED:
                return new RewardedTestAd();
            default:
                return null;
        }
    }
}
