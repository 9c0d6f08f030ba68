/*
 * Rewards from this network always report an amount of 1.
 */
package guru.ads.fusion.clientbidding.facebook

import guru.ads.fusion.core.FusionReward

internal class FacebookFusionReward : FusionReward {
    override val rewardAmount: Int = 1
}
