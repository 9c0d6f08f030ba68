/*
 * Exposes a Pangle reward item's amount as a FusionReward, reporting 0 when the item is null.
 */
package guru.ads.fusion.pangle

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import guru.ads.fusion.core.FusionReward

class PangleFusionReward(
    private val rewardItem: PAGRewardItem?,
) : FusionReward {
    override val rewardAmount: Int
        get() = rewardItem?.rewardAmount ?: 0
}
