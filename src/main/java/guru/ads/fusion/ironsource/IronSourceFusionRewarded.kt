/*
 * Exposes the amount of a LevelPlay reward as a FusionReward, read on every access.
 */
package guru.ads.fusion.ironsource

import com.unity3d.mediation.rewarded.LevelPlayReward
import guru.ads.fusion.core.FusionReward

class IronSourceFusionRewarded(
    private val reward: LevelPlayReward,
) : FusionReward {
    override val rewardAmount: Int
        get() = reward.amount
}
