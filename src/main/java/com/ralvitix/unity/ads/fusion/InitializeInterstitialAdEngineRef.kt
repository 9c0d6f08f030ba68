/*
 * Fetches the interstitial engine registered under an id from the SDK, and callers must handle
 * null.
 */
package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.engine.base.interstitial.InterstitialAdEngine

internal object InitializeInterstitialAdEngineRef : (FusionAdsSdk, Int) -> InterstitialAdEngine? {
    override fun invoke(sdk: FusionAdsSdk, id: Int) = sdk.getInterstitialAdEngine(id)
}
