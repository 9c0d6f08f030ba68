/*
 * Adapts the LevelPlayAdInfo from a LevelPlay ad callback to FusionAd under the IronSource
 * platform; each getter reads the info when called. Creative ids are never read and stay null.
 */
package guru.ads.fusion.ironsource

import com.unity3d.mediation.LevelPlayAdInfo
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

/**
 * An ad as LevelPlay reports it in its ad callbacks.
 */
class IronSourceFusionAd(
    engineId: Int,
    guruAdType: AdType,
    private val adInfo: LevelPlayAdInfo,
) : FusionAd(engineId, guruAdType, adInfo) {
    override val adPlatform: AdPlatform = AdPlatform.ironSource
    override val adUnitId: String? get() = adInfo.adUnitId
    override val creativeId: String? get() = null
    override val adReviewCreativeId: String? get() = null
    override val networkName: String? get() = adInfo.adNetwork
    override val networkPlacement: String? get() = adInfo.instanceName
    override val placement: String? get() = adInfo.placementName
    /**
     * A missing revenue reads as 0.0.
     */
    override val revenue: Double get() = adInfo.revenue ?: 0.0
    /**
     * The waterfall name reported is LevelPlay's auction id.
     */
    override val waterfallName: String? get() = adInfo.auctionId
}
