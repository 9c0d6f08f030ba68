/*
 * Adapts IronSource ImpressionData to FusionAd under the IronSource platform, giving the same
 * fields IronSourceFusionAd reads from LevelPlayAdInfo. Each getter reads the data when called;
 * creative ids stay null.
 */
package guru.ads.fusion.ironsource

import com.ironsource.mediationsdk.impressionData.ImpressionData
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

/**
 * An ad as IronSource reports it in its impression data, which carries the revenue.
 */
class IronSourceImpressedFusionAd(
    engineId: Int,
    guruAdType: AdType,
    private val impressionData: ImpressionData,
) : FusionAd(engineId, guruAdType, impressionData) {
    override val adPlatform: AdPlatform = AdPlatform.ironSource
    /**
     * The ad unit id is the mediation ad unit id of the impression.
     */
    override val adUnitId: String? get() = impressionData.mediationAdUnitId
    override val creativeId: String? get() = null
    override val adReviewCreativeId: String? get() = null
    override val networkName: String? get() = impressionData.adNetwork
    override val networkPlacement: String? get() = impressionData.instanceName
    override val placement: String? get() = impressionData.placement
    /**
     * A missing revenue reads as 0.0, and the auction id below is reported as the waterfall name.
     */
    override val revenue: Double get() = impressionData.revenue ?: 0.0
    override val waterfallName: String? get() = impressionData.auctionId
}
