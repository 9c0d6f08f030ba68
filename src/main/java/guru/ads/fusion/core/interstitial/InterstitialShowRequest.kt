/*
 * Names the placement an interstitial ad is shown for.
 */
package guru.ads.fusion.core.interstitial

data class InterstitialShowRequest(
    val placement: String
)
