/*
 * Adapts DefaultInterstitialAdEngineCore to fullscreen native ads. The engine's state objects,
 * supported platforms and load, show and destroy requests all go straight to a core built for the
 * GuruFullscreenNativeAd. The ad's platform name is the engine name given to the base class.
 */
package guru.ads.fusion.engine.base.fullscreennative

import android.content.Context
import guru.ads.fusion.core.fullscreennative.FullscreenNativeShowRequest
import guru.ads.fusion.core.fullscreennative.GuruFullscreenNativeAd
import guru.ads.fusion.engine.base.interstitial.DefaultInterstitialAdEngineCore

/**
 * Runs one fullscreen native ad through the same states as a default interstitial.
 */
internal class DefaultFullscreenNativeAdEngine(
    applicationContext: Context,
    id: Int,
    ad: GuruFullscreenNativeAd,
) : FullscreenNativeAdEngine(applicationContext, id, ad.adPlatform.name) {
    /**
     * core is assigned only after the FullscreenNativeAdEngine constructor returns, so the getters
     * below would meet a null core if that constructor read them.
     */
    private val core = DefaultInterstitialAdEngineCore<GuruFullscreenNativeAd, FullscreenNativeShowRequest>(this, ad)

    override val idleState get() = core.idleState
    override val loadingState get() = core.loadingState
    override val loadedState get() = core.loadedState
    override val showingState get() = core.showingState
    override val supportedAdPlatforms get() = core.supportedAdPlatforms

    override fun requestLoad() = core.requestLoad()

    override fun requestShow(params: ShowActionParams<FullscreenNativeShowRequest>) = core.requestShow(params)

    override fun requestDestroy() = core.requestDestroy()
}
