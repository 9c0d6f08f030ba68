/*
 * Stands in for an ad of a given id and type whose platform is AdPlatform.invalid, with zero
 * revenue and an empty string for every text property. The companion factories fix the type for
 * banner, interstitial, rewarded and mRec ads.
 */
package guru.ads.fusion.engine

import guru.ads.fusion.core.FusionAd

class InvalidFusionAd(id: Int, adType: AdType) : FusionAd(id, adType, "") {

    companion object {
        fun Banner(id: Int) = InvalidFusionAd(id, AdType.banner)
        fun Interstitial(id: Int) = InvalidFusionAd(id, AdType.interstitial)
        fun Rewarded(id: Int) = InvalidFusionAd(id, AdType.rewarded)
        fun MRec(id: Int) = InvalidFusionAd(id, AdType.mRec)
    }

    override val adPlatform: AdPlatform
        get() = AdPlatform.invalid

    /**
     * Nullable properties here return an empty string rather than null, so callers see "" and not
     * null.
     */
    override val adReviewCreativeId: String?
        get() = ""

    override val adUnitId: String
        get() = ""

    override val creativeId: String?
        get() = ""

    override val networkName: String?
        get() = ""

    override val networkPlacement: String?
        get() = ""

    override val placement: String
        get() = ""

    override val revenue: Double
        get() = 0.0

    override val waterfallName: String?
        get() = ""

}
