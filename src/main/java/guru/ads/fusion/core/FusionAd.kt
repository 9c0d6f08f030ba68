/*
 * Defines the common view of a loaded ad. Each platform subclass wraps its own ad object in
 * originAd and derives the creative, unit, revenue, network and placement values from it. format
 * is the label of the ad type.
 */
package guru.ads.fusion.core

import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

abstract class FusionAd(
    val engineId: Int,
    val adType: AdType,
    protected val originAd: Any
) {
    /**
     * Anyone can read it, but only code in this module can set it, and it stays null until
     * assigned.
     */
    var context: FusionAdContext? = null
        internal set

    abstract val creativeId: String?
    abstract val adUnitId: String?
    abstract val revenue: Double
    abstract val adPlatform: AdPlatform
    abstract val networkName: String?
    abstract val waterfallName: String?
    abstract val placement: String?
    abstract val networkPlacement: String?
    abstract val adReviewCreativeId: String?
    val format: String
        get() = adType.label
}
