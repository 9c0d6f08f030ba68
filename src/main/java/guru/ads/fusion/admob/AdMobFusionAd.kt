/*
 * Adapts an AdMob response and paid value into the shared FusionAd shape for the adMob platform.
 * Creative id and network name come from the response info and placement comes from the
 * constructor. Revenue comes from the paid value, with a fallback chain.
 */
package guru.ads.fusion.admob

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo

import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

class AdMobFusionAd(
    engineId: Int,
    adType: AdType,
    override val adUnitId : String,
    private val adResponseInfo: ResponseInfo?,
    private val adValueInfo: AdValue?,
    private val placementValue: String? = null,
    private val revenueOverride: Double? = null,
) : FusionAd(engineId, adType, adResponseInfo ?: Any()) {

    override val adPlatform: AdPlatform = AdPlatform.adMob

    override val adReviewCreativeId: String? = null
    override val creativeId: String?
        get() = adResponseInfo?.responseId
    override val networkName: String?
        get() = adResponseInfo?.mediationAdapterClassName

    override val networkPlacement: String? = null
    override val placement: String?
        get() = placementValue

    override val revenue: Double
        get() {
            // valueMicros is divided by one million to get currency units, so 250000 micros gives
            // 0.25. Without an AdValue, revenueOverride is used, and then 0.0.
            return adValueInfo?.valueMicros?.toDouble()?.div(100_0000) ?: revenueOverride ?: 0.0
        }

    override val waterfallName: String? = null

    companion object {
        /**
         * Leaves revenueOverride null, so revenue comes only from adValueInfo or is 0.0.
         */
        fun paid(
            engineId: Int,
            adType: AdType,
            adUnitId : String,
            adResponseInfo: ResponseInfo?,
            adValueInfo: AdValue?,
            placement: String? = null,
        ): AdMobFusionAd {
            return AdMobFusionAd(
                engineId = engineId,
                adType = adType,
                adUnitId = adUnitId,
                adResponseInfo = adResponseInfo,
                adValueInfo = adValueInfo,
                placementValue = placement,
            )
        }
    }
}
