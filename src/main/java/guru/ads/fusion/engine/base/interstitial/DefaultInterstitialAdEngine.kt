/*
 * Adapts DefaultInterstitialAdEngineCore to interstitial ads, passing every state, the supported
 * platform set and each request straight to one core, with the ad's platform name as the engine
 * name.
 */
package guru.ads.fusion.engine.base.interstitial

import android.content.Context
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest

/**
 * Runs one interstitial ad through the states of [DefaultInterstitialAdEngineCore].
 */
internal class DefaultInterstitialAdEngine(
    applicationContext: Context,
    id: Int,
    ad: GuruInterstitialAd,
) : InterstitialAdEngine(applicationContext, id, ad.adPlatform.name) {
    /**
     * The getters below read core on each access; core is set only after the InterstitialAdEngine
     * constructor returns, so that constructor must not read them.
     */
    private val core = DefaultInterstitialAdEngineCore<GuruInterstitialAd, InterstitialShowRequest>(this, ad)

    override val idleState get() = core.idleState
    override val loadingState get() = core.loadingState
    override val loadedState get() = core.loadedState
    override val showingState get() = core.showingState
    override val supportedAdPlatforms get() = core.supportedAdPlatforms

    override fun requestLoad() = core.requestLoad()

    override fun requestShow(params: ShowActionParams<InterstitialShowRequest>) = core.requestShow(params)

    override fun requestDestroy() = core.requestDestroy()
}
