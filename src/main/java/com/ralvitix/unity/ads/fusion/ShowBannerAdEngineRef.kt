/*
 * Fetches the banner engine for an id from the SDK, which may yield null.
 */
package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.engine.base.banner.BannerAdEngine

internal object ShowBannerAdEngineRef : (FusionAdsSdk, Int) -> BannerAdEngine? {
    override fun invoke(sdk: FusionAdsSdk, id: Int) = sdk.getBannerAdEngine(id)
}
