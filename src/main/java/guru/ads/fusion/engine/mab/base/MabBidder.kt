package guru.ads.fusion.engine.mab.base

import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AggregatorConfig
import kotlin.math.max

interface MabBidder {

    val id: Int

    val config: AggregatorConfig

    val adUnitId: String

    fun isExpired(): Boolean?

    val revenue: Double

    val aggregatorId: String
        get() = config.aggregatorId

    /**
     * Do load ad with extra settings.
     * @return return true if successfully started loading ad, otherwise return false
     */
    fun load(request: MabBiddingRequest): Boolean

    fun destroy()

    /**
     * Returns true when this bidder ranks below other: it has lower revenue or, on equal revenue,
     * a larger priority value.
     */
    fun compareRevenue(other: MabBidder): Boolean {
        return when {
            other.revenue == this.revenue -> this.config.priority > other.config.priority
            else -> this.revenue < other.revenue
        }
    }

    companion object {

        /**
         * Adjust an ad's revenue depending on its platform.
         * For example, if AdMob returns an ad with revenue 0 then don't use 0, use requestFloor instead
         */
        fun adjustRevenue(ad: FusionAd, requestFloor: Double): Double {
            return when (ad.adPlatform) {
                AdPlatform.MAX -> ad.revenue
                AdPlatform.ironSource -> max(ad.revenue, requestFloor)
                // Revenue of zero or below is replaced by the request floor. ironSource never
                // reports below the floor, so 0.8 with a floor of 1.0 becomes 1.0.
                AdPlatform.adMob -> {
                    if (ad.revenue > 0) {
                        ad.revenue
                    } else {
                        requestFloor
                    }
                }

                else -> ad.revenue
            }
        }
    }
}
