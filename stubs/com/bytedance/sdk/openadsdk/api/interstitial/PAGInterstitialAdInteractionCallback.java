// Stand-in for Pangle's PAGInterstitialAdInteractionCallback.
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public abstract class PAGInterstitialAdInteractionCallback {
    public void onAdShowed() {}

    public void onAdShowFailed(PAGErrorModel error) {}

    public void onAdClicked() {}

    public void onAdReturnRevenue(PAGAdEcpmInfo ecpmInfo) {}

    public void onAdDismissed() {}
}
