/*
 * Mirrors each RelayAd callback as one data class carrying the same arguments, so events can be
 * passed around as values and handled with an exhaustive when over this sealed interface.
 */
package guru.ads.fusion.core

sealed interface RelayAdEvent {
    data class Clicked(val ad: FusionAd) : RelayAdEvent
    data class Displayed(val ad: FusionAd) : RelayAdEvent
    data class DisplayFailed(val ad: FusionAd, val error: FusionError) : RelayAdEvent
    data class Hidden(val ad: FusionAd) : RelayAdEvent
    data class Loaded(val ad: FusionAd) : RelayAdEvent
    data class LoadFailed(val info: LoadFailedInfo) : RelayAdEvent
    data class RevenuePaid(val ad: FusionAd) : RelayAdEvent
    data class BannerExpanded(val ad: FusionAd) : RelayAdEvent
    data class BannerCollapsed(val ad: FusionAd) : RelayAdEvent
    data class UserRewarded(val ad: FusionAd, val reward: FusionReward) : RelayAdEvent
}
