package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.base.banner.BannerAdEngine

/**
 * Creates a new banner engine from the given config, or null when the SDK makes none.
 */
internal object CreateBannerAdEngineRef : (FusionAdsSdk, AdEngineConfig) -> BannerAdEngine? {
    override fun invoke(sdk: FusionAdsSdk, config: AdEngineConfig) = sdk.createBannerAdEngine(config)
}
