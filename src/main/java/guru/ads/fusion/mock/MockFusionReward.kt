/*
 * Provides the reward granted when a mock rewarded ad closes, always an amount of one.
 */
package guru.ads.fusion.mock

import guru.ads.fusion.core.FusionReward

internal class MockFusionReward : FusionReward {
    override val rewardAmount: Int get() = 1
}
