/*
 * Holds the aggregator capability set and derives strict floor targeting from it. from copies the
 * AdConfig capabilities and treats null as empty, so strict mode is off.
 */
package guru.ads.fusion.admob

import guru.ads.fusion.core.AdConfig

data class AdMobFloorTargetingConfig(
    val capabilities: Set<String> = emptySet(),
) {
    val strictFloorTargeting: Boolean
        get() = capabilities.contains(CAPABILITY_STRICT_FLOOR_TARGETING)

    companion object {
        const val CAPABILITY_STRICT_FLOOR_TARGETING = "admob_strict_floor_targeting"

        fun from(adConfig: AdConfig): AdMobFloorTargetingConfig {
            return AdMobFloorTargetingConfig(capabilities = adConfig.aggregatorCapabilities ?: emptySet())
        }
    }
}
