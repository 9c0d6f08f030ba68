/*
 * Function object that hands an AdEngineConfig to the SDK's rewarded engine factory and returns
 * whatever it builds, possibly null.
 */
package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.base.rewarded.RewardedAdEngine

internal object CreateRewardedAdEngine : (FusionAdsSdk, AdEngineConfig) -> RewardedAdEngine? {

    override fun invoke(sdk: FusionAdsSdk, config: AdEngineConfig): RewardedAdEngine? {
        return sdk.createRewardedAdEngine(config)
    }
}
