package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.base.interstitial.InterstitialAdEngine

/**
 * Creates a new interstitial engine from the given config, or null when the SDK makes none.
 */
internal object CreateInterstitialAdEngineRef : (FusionAdsSdk, AdEngineConfig) -> InterstitialAdEngine? {
    override fun invoke(sdk: FusionAdsSdk, config: AdEngineConfig) =
        sdk.createInterstitialAdEngine(config)
}
