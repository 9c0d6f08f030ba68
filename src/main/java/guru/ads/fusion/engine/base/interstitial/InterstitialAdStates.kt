/*
 * Q is the show request type, such as InterstitialShowRequest or FullscreenNativeShowRequest, that
 * reaches requestShow inside FullscreenAdEngine.ShowActionParams.
 */
package guru.ads.fusion.engine.base.interstitial

import guru.ads.fusion.engine.AdPlatform

/**
 * The states and requests a fullscreen engine takes from [DefaultInterstitialAdEngineCore].
 */
interface InterstitialAdStates<Q> {
    val idleState: FullscreenAdEngine.Idle
    val loadingState: FullscreenAdEngine.Loading
    val loadedState: FullscreenAdEngine.Loaded
    val showingState: FullscreenAdEngine.Showing
    val supportedAdPlatforms: Set<AdPlatform>

    fun requestLoad()

    fun requestShow(param: FullscreenAdEngine.ShowActionParams<Q>)

    fun requestDestroy()
}
