package guru.ads.fusion.core

/**
 * Ad events of a relay ad or an engine; every callback does nothing unless overridden.
 */
interface FusionAdListener {
    fun onAdLoaded(ad: FusionAd) {}

    fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) {}

    fun onAdDisplayed(ad: FusionAd) {}

    fun onAdDisplayFailed(ad: FusionAd, error: FusionError?) {}

    fun onAdHidden(ad: FusionAd) {}

    fun onAdClicked(ad: FusionAd) {}

    fun onUserRewarded(ad: FusionAd, reward: FusionReward?) {}

    fun onAdRevenuePaid(ad: FusionAd) {}

    fun onBannerAdExpanded(ad: FusionAd) {}

    fun onBannerAdCollapsed(ad: FusionAd) {}
}
