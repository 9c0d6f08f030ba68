/*
 * Names the placement a rewarded ad is shown for.
 */
package guru.ads.fusion.core.rewarded

data class RewardedShowRequest(
    val placement: String
)
