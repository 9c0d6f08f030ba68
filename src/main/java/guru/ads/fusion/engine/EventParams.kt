package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo

/**
 * Fusion ad event parameters
 */
data class EventParams(
    val ad: FusionAd? = null,
    val reward: FusionReward? = null,
    val displayFailedInfo: FusionError? = null,
    val loadFailedInfo: LoadFailedInfo? = null,
    val id: Int = -1
) {
}
