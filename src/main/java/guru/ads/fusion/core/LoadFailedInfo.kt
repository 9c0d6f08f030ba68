/*
 * Records a failed ad load: the engine, platform, ad type and unit, with an optional FusionError
 * and context.
 */
package guru.ads.fusion.core

import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType

data class LoadFailedInfo(
    val engineId: Int,
    val adPlatform: AdPlatform,
    val adType: AdType,
    val adUnitId: String,
    val error: FusionError?,
    val context: FusionAdContext? = null
)
