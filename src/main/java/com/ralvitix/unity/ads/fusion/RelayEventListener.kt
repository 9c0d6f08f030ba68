/*
 * Forwards every FusionAdListener callback to Unity, naming each event after its callback and
 * sending its payload map as one JSON string through the shared Gson instance.
 */
package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.utils.GsonUtil

/**
 * Hands an engine's events on to Unity: the ad as its map, with "error" or "reward" added where
 * the event has one; a load failure as its own map.
 */
internal class RelayEventListener(
    private val handler: IRelayEventHandler
) : FusionAdListener {
    /**
     * Every event passes through here, so the JSON is built the same way for each.
     */
    private fun send(eventName: String, payload: Map<String, Any?>) {
        handler.onEvent(eventName, GsonUtil.gson.toJson(payload))
    }

    override fun onAdLoaded(ad: FusionAd) = send("onAdLoaded", ad.fusionAdToMap())

    override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) =
        send("onAdLoadFailed", loadFailedInfo.loadFailedInfoToMap())

    override fun onAdDisplayed(ad: FusionAd) = send("onAdDisplayed", ad.fusionAdToMap())

    override fun onAdDisplayFailed(ad: FusionAd, error: FusionError?) =
        send("onAdDisplayFailed", ad.fusionAdToMap() + ("error" to error.errorToMap()))

    override fun onAdHidden(ad: FusionAd) = send("onAdHidden", ad.fusionAdToMap())

    override fun onAdClicked(ad: FusionAd) = send("onAdClicked", ad.fusionAdToMap())

    override fun onUserRewarded(ad: FusionAd, reward: FusionReward?) =
        send("onUserRewarded", ad.fusionAdToMap() + ("reward" to reward.rewardToMap()))

    override fun onAdRevenuePaid(ad: FusionAd) = send("onAdRevenuePaid", ad.fusionAdToMap())

    override fun onBannerAdExpanded(ad: FusionAd) = send("onBannerAdExpanded", ad.fusionAdToMap())

    override fun onBannerAdCollapsed(ad: FusionAd) = send("onBannerAdCollapsed", ad.fusionAdToMap())
}
