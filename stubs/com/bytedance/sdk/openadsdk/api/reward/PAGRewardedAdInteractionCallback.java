// Stand-in for Pangle's PAGRewardedAdInteractionCallback.
package com.bytedance.sdk.openadsdk.api.reward;

import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public abstract class PAGRewardedAdInteractionCallback {
    public void onAdShowed() {}

    public void onAdShowFailed(PAGErrorModel error) {}

    public void onAdClicked() {}

    public void onAdReturnRevenue(PAGAdEcpmInfo ecpmInfo) {}

    public void onUserEarnedReward(PAGRewardItem item) {}

    public void onUserEarnedRewardFail(PAGErrorModel error) {}

    public void onAdDismissed() {}
}
