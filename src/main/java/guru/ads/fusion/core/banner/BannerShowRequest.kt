package guru.ads.fusion.core.banner

import guru.ads.fusion.engine.BannerPosition

/**
 * offset moves the banner away from its edge; compatSafeArea pads it out of the system bars.
 */
data class BannerShowRequest(
    val placement: String,
    val position: BannerPosition = BannerPosition.bottom,
    val offset: Float = 0f,
    val compatSafeArea: Boolean? = null
)
