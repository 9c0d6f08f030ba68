/*
 * Names the placement that a fullscreen native ad is shown for.
 */
package guru.ads.fusion.core.fullscreennative

data class FullscreenNativeShowRequest(
    val placement: String
)
