/*
 * Function object that returns the SDK's rewarded ad engine registered for an id, or null when
 * none exists.
 */
package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.engine.base.rewarded.RewardedAdEngine

internal object ShowRewardedAdEngine : (FusionAdsSdk, Int) -> RewardedAdEngine? {

    override fun invoke(sdk: FusionAdsSdk, id: Int): RewardedAdEngine? {
        return sdk.getRewardedAdEngine(id)
    }
}
