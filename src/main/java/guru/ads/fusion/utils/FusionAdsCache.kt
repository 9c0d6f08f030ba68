/*
 * Hands out engines by kind through AdsEngineManager, creating one only when none of that kind is
 * cached for the config. A create call looks up by the config's hashCode but stores the new engine
 * under its own id, so it hits only when the engine's id equals that hashCode. Every lookup,
 * creation and clear holds the map's lock.
 */
package guru.ads.fusion.utils

import android.app.Activity
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.AdsEngineManager
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.engine.base.banner.BannerAdEngine
import guru.ads.fusion.engine.base.fullscreennative.FullscreenNativeAdEngine
import guru.ads.fusion.engine.base.interstitial.FullscreenAdEngine
import guru.ads.fusion.engine.base.interstitial.InterstitialAdEngine
import guru.ads.fusion.engine.base.mrec.MRecAdEngine
import guru.ads.fusion.engine.base.rewarded.RewardedAdEngine

/**
 * Engines by kind and id (the config's hashCode): creating from a config whose engine of that kind
 * is cached returns that engine instead of a new one.
 */
class FusionAdsCache internal constructor(private val adsEngineManager: AdsEngineManager) {
    /**
     * The class in each key is the kind asked for, such as BannerAdEngine, not the engine's
     * concrete class, so get must use that same kind.
     */
    private val engines = HashMap<Pair<Class<*>, Int>, RelayAdEngine>()

    /**
     * A null from create is not stored, so the next call tries again; create runs under the lock,
     * blocking other lookups meanwhile.
     */
    private inline fun <reified T : RelayAdEngine> obtain(config: AdEngineConfig, create: () -> T?): T? =
        synchronized(engines) {
            get<T>(config.hashCode()) ?: create()?.also { engines[T::class.java to it.id] = it }
        }

    private inline fun <reified T : RelayAdEngine> get(id: Int): T? =
        synchronized(engines) { engines[T::class.java to id] as? T }

    /**
     * The activity is not part of the key, so a later call with another activity gets the engine
     * made for the first.
     */
    fun createBannerAdEngineByActivity(activity: Activity, config: AdEngineConfig): BannerAdEngine? =
        obtain(config) { adsEngineManager.createBannerAdEngine(activity, config) }

    fun createMRecAdEngineByActivity(activity: Activity, config: AdEngineConfig): MRecAdEngine? =
        obtain(config) { adsEngineManager.createMRecAdEngine(activity, config) }

    fun createInterstitialAdEngine(config: AdEngineConfig): InterstitialAdEngine? =
        obtain(config) { adsEngineManager.createInterstitialAdEngine(config) }

    fun createRewardedAdEngine(config: AdEngineConfig): RewardedAdEngine? =
        obtain(config) { adsEngineManager.createRewardedAdEngine(config) }

    fun createFullscreenNativeAdEngine(config: AdEngineConfig): FullscreenNativeAdEngine? =
        obtain(config) { adsEngineManager.createFullscreenNativeAdEngine(config) }

    fun getBannerAdEngine(id: Int): BannerAdEngine? = get(id)

    fun getMRecAdEngine(id: Int): MRecAdEngine? = get(id)

    fun getInterstitialAdEngine(id: Int): InterstitialAdEngine? = get(id)

    fun getRewardedAdEngine(id: Int): RewardedAdEngine? = get(id)

    fun getFullscreenNativeAdEngine(id: Int): FullscreenNativeAdEngine? = get(id)

    /**
     * Forgets every engine; with destroyEngines each fullscreen, banner and MRec engine is
     * destroyed first.
     */
    fun clear(destroyEngines: Boolean) = synchronized(engines) {
        // Interstitial and fullscreen native engines fall into the FullscreenAdEngine branch; an
        // engine of no listed kind is dropped without destroy.
        if (destroyEngines) engines.values.forEach { engine ->
            when (engine) {
                is BannerAdEngine -> engine.destroy()
                is MRecAdEngine -> engine.destroy()
                is RewardedAdEngine -> engine.destroy()
                is FullscreenAdEngine<*> -> engine.destroy()
            }
        }
        engines.clear()
    }
}
