/*
 * Provides the FusionAd that the banner, interstitial, rewarded and MRec mocks report. It has
 * fixed network, creative and waterfall names, plus the ad unit and placement captured when it is
 * created. Revenue depends on the ad type.
 */
package guru.ads.fusion.mock

import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

internal class MockFusionAd(
    engineId: Int,
    adType: AdType,
    private val adUnitIdValue: String,
    private val placementValue: String?,
) : FusionAd(engineId, adType, Object()) {
    override val adPlatform: AdPlatform get() = AdPlatform.mock
    override val adReviewCreativeId: String get() = "mock_review_creative"
    override val adUnitId: String get() = adUnitIdValue
    override val creativeId: String get() = "mock_creative"
    override val networkName: String get() = "mock_network"
    override val networkPlacement: String? get() = null
    /**
     * Fixed at construction, so placement changes after makeFusionAd() do not affect this
     * instance.
     */
    override val placement: String? get() = placementValue
    /**
     * Read from GuruMockAdsSdk on every access, chosen by ad type, so it reflects whatever that
     * returns at the time. Any other type gives 0.0.
     */
    override val revenue: Double
        get() = when (adType) {
            AdType.banner -> GuruMockAdsSdk.bannerRevenue()
            AdType.interstitial -> GuruMockAdsSdk.interstitialRevenue()
            AdType.rewarded -> GuruMockAdsSdk.rewardRevenue()
            AdType.mRec -> GuruMockAdsSdk.mrecRevenue()
            else -> 0.0
        }
    override val waterfallName: String get() = "mock_waterfall"
}
