/*
 * Adapts a loaded Audience Network Ad to FusionAd for the fusion engine. Its revenue is the bid
 * price supplied at construction. Both the network placement and the ad unit id come from the ad's
 * own placement id. Creative, review and waterfall details are always null.
 */
package guru.ads.fusion.clientbidding.facebook

import com.facebook.ads.Ad
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

internal class FacebookFusionAd(
    id: Int,
    adType: AdType,
    ad: Ad,
    private val bidPrice: Double,
    private val placementValue: String? = null,
) : FusionAd(
        engineId = id,
        adType = adType,
        originAd = ad,
    ) {
    private val audienceAd: Ad = ad

    override val adPlatform: AdPlatform = AdPlatform.facebook

    override val networkName: String?
        get() = "facebook"

    override val networkPlacement: String?
        get() = audienceAd.placementId

    override val placement: String?
        get() = placementValue

    /**
     * Fixed at construction, so it reflects the winning bid and is not re-read from the ad.
     */
    override val revenue: Double
        get() = bidPrice

    override val creativeId: String?
        get() = null

    override val waterfallName: String?
        get() = null

    override val adReviewCreativeId: String?
        get() = null

    override val adUnitId: String
        get() = audienceAd.placementId
}
