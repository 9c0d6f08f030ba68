/*
 * Exposes the amount of an AdMob RewardItem as a FusionReward, read on every access.
 */
package guru.ads.fusion.admob

import com.google.android.gms.ads.rewarded.RewardItem
import guru.ads.fusion.core.FusionReward

class AdMobFusionReward(
    private val rewardItem: RewardItem,
) : FusionReward {
    override val rewardAmount: Int
        get() = rewardItem.amount
}
