/*
 * Load options for a fullscreen ad; the required floor price may be null.
 */
package guru.ads.fusion.core.base

data class FullscreenAdLoadRequest(
    val requiredFloorPrice: Double?
)
