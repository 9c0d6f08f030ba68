/*
 * Adapts a MaxAd to FusionAd for the engine id and ad type given, which the MAX banner and
 * rewarded ads pass from their callbacks; each getter reads the MAX ad when called.
 */
package guru.ads.fusion.max

import com.applovin.mediation.MaxAd
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

/**
 * Reads everything from the MAX ad it wraps.
 */
class MaxFusionAd(
    engineId: Int,
    adType: AdType,
    private val maxAd: MaxAd,
) : FusionAd(engineId, adType, maxAd) {
    override val adPlatform: AdPlatform = AdPlatform.MAX
    override val adUnitId: String? get() = maxAd.adUnitId
    override val creativeId: String? get() = maxAd.creativeId
    /**
     * The review creative id and the waterfall name are always null for MAX.
     */
    override val adReviewCreativeId: String? get() = null
    override val networkName: String? get() = maxAd.networkName
    override val networkPlacement: String? get() = maxAd.networkPlacement
    override val placement: String? get() = maxAd.placement
    override val revenue: Double get() = maxAd.revenue
    override val waterfallName: String? get() = null
}
