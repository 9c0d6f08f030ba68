/*
 * Wraps a Pangle ad as a FusionAd for reporting. Network name, network placement and revenue come
 * from the optional eCPM info, placement comes from the show request, and creative and waterfall
 * fields are always null.
 */
package guru.ads.fusion.pangle

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

class PangleFusionAd(
    engineId: Int,
    adType: AdType,
    override val adUnitId: String,
    originAd: PangleAd,
    private val revenueInfo: PAGAdEcpmInfo? = null,
    private val placementValue: String? = null,
) : FusionAd(engineId, adType, originAd) {

    override val adPlatform: AdPlatform = AdPlatform.pangle
    override val creativeId: String? get() = null
    override val adReviewCreativeId: String? get() = null
    override val networkName: String? get() = revenueInfo?.adnName
    override val networkPlacement: String? get() = revenueInfo?.placement
    override val waterfallName: String? get() = null
    /**
     * The revenue text is parsed as a Double, and missing info or unparsable text gives 0.0.
     */
    override val revenue: Double get() = revenueInfo?.revenue?.toDoubleOrNull() ?: 0.0
    override val placement: String? get() = placementValue

}
