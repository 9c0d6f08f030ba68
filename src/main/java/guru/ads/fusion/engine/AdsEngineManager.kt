/*
 * Builds ad engines from an AdEngineConfig by choosing a strategy, parsing the config map into a
 * typed config, and wiring the result to a registered GuruAdsSdk for the matching AdPlatform. SDKs
 * must be added with addAdsSdk before any create call, because every default builder looks up its
 * SDK by platform name and returns null when none is found. Each engine that is built also gets a
 * FusionAdContext carrying the config's faUnitId. The manager also acts as the
 * EngineAwareRegistry: engines register as EngineAware listeners, and orientation changes are
 * pushed to those that implement OrientationAware.
 */
package guru.ads.fusion.engine

import android.app.Activity
import android.content.Context
import android.util.SparseArray

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.FusionAdContext
import guru.ads.fusion.core.GuruAdsSdk
import guru.ads.fusion.engine.base.banner.BannerAdEngine
import guru.ads.fusion.engine.base.banner.DefaultBannerAdEngine
import guru.ads.fusion.engine.base.fullscreennative.DefaultFullscreenNativeAdEngine
import guru.ads.fusion.engine.base.fullscreennative.FullscreenNativeAdEngine
import guru.ads.fusion.engine.base.interstitial.DefaultInterstitialAdEngine
import guru.ads.fusion.engine.base.interstitial.InterstitialAdEngine
import guru.ads.fusion.engine.base.mrec.DefaultMRecAdEngine
import guru.ads.fusion.engine.base.mrec.MRecAdEngine
import guru.ads.fusion.engine.base.rewarded.DefaultRewardedAdEngine
import guru.ads.fusion.engine.base.rewarded.RewardedAdEngine
import guru.ads.fusion.engine.mab.interstitial.MabInterstitialEngine
import guru.ads.fusion.engine.mab.rewarded.MabRewardedEngine
import guru.ads.fusion.utils.GsonUtil
import guru.ads.fusion.utils.WeakListenerSet
import guru.ads.fusion.utils.log.Logger

internal class AdsEngineManager(private val applicationContext: Context) : EngineAwareRegistry {

    /**
     * Holds one SDK per platform; the key is the SDK's own adPlatform.
     */
    private val supportedAdsSdk = HashMap<AdPlatform, GuruAdsSdk>()
    /**
     * Listeners added through registerAware; only dispatchOrientationUpdate reads this set in the
     * code shown.
     */
    private val awareEngines = WeakListenerSet<EngineAware>()

    /**
     * A second SDK for the same platform replaces the first, so later engines are wired to the
     * newer one.
     */
    internal fun addAdsSdk(adsSdk: GuruAdsSdk) {
        supportedAdsSdk[adsSdk.adPlatform] = adsSdk
    }

    internal fun hasAdsSdk(adPlatform: AdPlatform?): Boolean {
        return supportedAdsSdk.contains(adPlatform)
    }

    /**
     * Retrieves ads SDK based on [AdPlatform].
     * @param adPlatform The platform from which Ad is coming from
     * @return [GuruAdsSdk] based on [AdPlatform], returns null for unsupported [AdPlatform].
     */
    internal fun getAdsSdk(adPlatform: AdPlatform?): GuruAdsSdk? {
        return supportedAdsSdk[adPlatform]
    }

    /**
     * Unlike the other create methods, this one writes no info log, and the default builder it
     * calls returns null without logging an error.
     */
    fun createFullscreenNativeAdEngine(adEngineConfig: AdEngineConfig): FullscreenNativeAdEngine? {
        // The engine id is the config's hashCode, so calls that pass the same config object
        // produce the same id.
        val adEngineId = adEngineConfig.hashCode()
        val ret = when (adEngineConfig.strategy) {
            // 0 is the default strategy
            FullscreenNativeStrategy.DEFAULT -> createDefaultFullscreenNativeAdEngine(
                adEngineId,
                parseConfig(adEngineConfig.config)
            )
            else -> {
                logError("strategy ${adEngineConfig.strategy} is not supported, no engine was created")
                return null
            }
        }
        // The default builder may return null (no SDK, or no ad from the SDK), so the callback
        // context is only set on an engine that was actually built.
        return applyCallbackContext(ret ?: return null, adEngineConfig)
    }

    /**
     * Banner and MRec engines need an Activity because the SDK's obtainBannerAd and obtainMRecAd
     * take one. Creating the engine does not take the Activity's lifecycle into account.
     */
    fun createBannerAdEngine(activity: Activity, adEngineConfig: AdEngineConfig): BannerAdEngine? {
        val adEngineId = adEngineConfig.hashCode()
        logInfo("createBannerAdEngine: $adEngineId")
        val ret = when (adEngineConfig.strategy) {
            0 -> createDefaultBannerAdEngine(
                activity, adEngineId,
                parseConfig(adEngineConfig.config)
            )
            else -> {
                logError("strategy ${adEngineConfig.strategy} is not supported, no engine was created")
                return null
            }
        }
        return applyCallbackContext(ret ?: return null, adEngineConfig)
    }

    fun createInterstitialAdEngine(adEngineConfig: AdEngineConfig): InterstitialAdEngine? {
        val adEngineId = adEngineConfig.hashCode()
        logInfo("createInterstitialAdEngine: $adEngineId, ${adEngineConfig.strategy}")
        // Strategy 0 binds to one fixed platform given in the config. Strategy 1 passes the
        // faUnitId and a lookup function, so the platform is picked later, by the MAB engine.
        val ret = when (adEngineConfig.strategy) {
            0 -> createDefaultInterstitialAdEngine(
                adEngineId,
                parseConfig(adEngineConfig.config)
            )

            // 1 is the MAB strategy
            1 -> createMabInterstitialAdEngine(
                adEngineId, adEngineConfig.faUnitId,
                parseConfig(adEngineConfig.config)
            )

            else -> {
                logError("strategy ${adEngineConfig.strategy} is not supported, no engine was created")
                return null
            }
        }
        return applyCallbackContext(ret ?: return null, adEngineConfig)
    }

    fun createRewardedAdEngine(adEngineConfig: AdEngineConfig): RewardedAdEngine? {
        val adEngineId = adEngineConfig.hashCode()
        logInfo("createRewardedAdEngine: $adEngineId")
        // The branching matches createInterstitialAdEngine: 0 selects a single fixed platform, and
        // 1 selects the MAB engine with a deferred SDK lookup.
        val ret = when (adEngineConfig.strategy) {
            0 -> createDefaultRewardedAdEngine(
                adEngineId,
                parseConfig(adEngineConfig.config)
            )
            1 -> createMabRewardedAdEngine(
                adEngineId, adEngineConfig.faUnitId,
                parseConfig(adEngineConfig.config)
            )
            else -> {
                logError("strategy ${adEngineConfig.strategy} is not supported, no engine was created")
                return null
            }
        }
        return applyCallbackContext(ret ?: return null, adEngineConfig)
    }

    fun createMRecAdEngine(activity: Activity, adEngineConfig: AdEngineConfig): MRecAdEngine? {
        val adEngineId = adEngineConfig.hashCode()
        logInfo("createMRecAdEngine: $adEngineId")
        val ret = when (adEngineConfig.strategy) {
            0 -> createDefaultMRecAdEngine(
                activity, adEngineId,
                parseConfig(adEngineConfig.config)
            )
            else -> {
                logError("strategy ${adEngineConfig.strategy} is not supported, no engine was created")
                return null
            }
        }
        return applyCallbackContext(ret ?: return null, adEngineConfig)
    }

    /**
     * The lambda looks up the SDK on each call rather than once at creation. An SDK added after
     * the engine exists is therefore seen, and an unregistered platform yields a null ad instead
     * of an exception.
     */
    private fun createMabInterstitialAdEngine(
        adEngineId: Int, faUnitId: String, config: MabInterstitialConfig
    ): MabInterstitialEngine {
        return MabInterstitialEngine(
            applicationContext, adEngineId, faUnitId, config
        ) { adPlatform, adConfig ->
            getAdsSdk(adPlatform)?.obtainInterstitialAd(adConfig)
        }
    }

    private fun createDefaultInterstitialAdEngine(
        adEngineId: Int, config: DefaultInterstitialConfig
    ): InterstitialAdEngine? {
        // AdPlatform.fromName turns the config's platform name into a key. If the name matches no
        // registered SDK, the lookup gives null and no engine is made.
        val sdk = getAdsSdk(AdPlatform.fromName(config.adPlatform))
        if (sdk == null) {
            logError("createDefaultInterstitialAdEngine for ${config.adPlatform}, but sdk is null")
            return null
        }

        // Interstitial and rewarded ads carry the floor price and provider settings. Banner, MRec
        // and fullscreen native configs pass only the engine id, unit id and Amazon slot id.
        val adConfig = AdConfig(
            adEngineId, config.adUnitId, config.adAmazonSlotId,
            requiredDefaultFloorPrice = config.requiredFloorPrice,
            providerConfigKey = config.providerConfigKey,
            providerConfig = config.providerConfig
        )

        // Validation runs before obtainInterstitialAd, so an invalid config never reaches the SDK.
        // The return inside onFailure exits the whole method with null.
        sdk.validateAdConfig(AdType.interstitial, adConfig).onFailure {
            logError("createDefaultInterstitialAdEngine but adConfig is invalid", it)
            return null
        }

        val interstitialAd = sdk.obtainInterstitialAd(adConfig)

        return DefaultInterstitialAdEngine(applicationContext, adEngineId, interstitialAd)
    }

    private fun createMabRewardedAdEngine(
        adEngineId: Int, faUnitId: String, config: MabRewardedConfig
    ): MabRewardedEngine {
        // Like the MAB interstitial builder, the SDK is found on each request, and a platform
        // without an SDK gives a null rewarded ad.
        return MabRewardedEngine(applicationContext, adEngineId, faUnitId, config) { adPlatform, adConfig ->
            getAdsSdk(adPlatform)?.obtainRewardedAd(adConfig)
        }
    }

    private fun createDefaultRewardedAdEngine(
        adEngineId: Int, config: DefaultRewardedConfig
    ): DefaultRewardedAdEngine? {
        val sdk = getAdsSdk(AdPlatform.fromName(config.adPlatform))
        if (sdk == null) {
            logError("createDefaultRewardedAdEngine for ${config.adPlatform}, but sdk is null")
            return null
        }

        val adConfig = AdConfig(
            adEngineId, config.adUnitId, config.adAmazonSlotId,
            requiredDefaultFloorPrice = config.requiredFloorPrice,
            providerConfigKey = config.providerConfigKey,
            providerConfig = config.providerConfig
        )

        // This check mirrors the interstitial builder. If the SDK rejects the config for the
        // rewarded type, the error is logged and the method returns null before any ad is
        // obtained.
        sdk.validateAdConfig(AdType.rewarded, adConfig).onFailure {
            logError("createDefaultRewardedAdEngine but adConfig is invalid", it)
            return null
        }

        val rewardedAd = sdk.obtainRewardedAd(adConfig)

        return DefaultRewardedAdEngine(applicationContext, adEngineId, rewardedAd)
    }

    private fun createDefaultBannerAdEngine(
        activity: Activity, adEngineId: Int, config: DefaultBannerConfig
    ): DefaultBannerAdEngine? {
        val sdk = getAdsSdk(AdPlatform.fromName(config.adPlatform))
        if (sdk == null) {
            logError("createDefaultBannerAdEngine for ${config.adPlatform}, but sdk is null")
            return null
        }

        // No validateAdConfig call is made here. A null result means the platform cannot serve
        // banners, and is treated as a failed build.
        val bannerAd =  sdk.obtainBannerAd(
            activity, AdConfig(
                adEngineId, config.adUnitId, config.adAmazonSlotId)
        )

        if (bannerAd == null) {
            logError("createDefaultBannerAdEngine for ${config.adPlatform}, but returned banner ad is null, maybe unsupported by this platform")
            return null
        }

        // The manager passes itself as the first argument, which is the EngineAwareRegistry the
        // banner engine can register with.
        return DefaultBannerAdEngine(this, applicationContext, adEngineId, bannerAd)
    }

    private fun createDefaultMRecAdEngine(
        activity: Activity, adEngineId: Int, config: DefaultMRecConfig
    ): DefaultMRecAdEngine? {
        val sdk = getAdsSdk(AdPlatform.fromName(config.adPlatform))
        if (sdk == null) {
            logError("createDefaultMRecAdEngine for ${config.adPlatform}, but sdk is null")
            return null
        }

        // An MRec ad is obtained the same way as a banner, with the same null handling. The engine
        // is built with the Activity instead of the application context.
        val ad =  sdk.obtainMRecAd(
            activity, AdConfig(
                adEngineId, config.adUnitId, config.adAmazonSlotId)
        )

        if (ad == null) {
            logError("createDefaultMRecAdEngine for ${config.adPlatform}, but returned ad is null, maybe unsupported by this platform")
            return null
        }

        return DefaultMRecAdEngine(
            activity, adEngineId, ad
        )
    }

    override fun registerAware(engineAware: EngineAware) {
        awareEngines.add(engineAware)
    }

    override fun unregisterAware(engineAware: EngineAware) {
        awareEngines.remove(engineAware)
    }

    /**
     * Listeners that are not OrientationAware are skipped. If nothing is registered, the call does
     * nothing.
     */
    fun dispatchOrientationUpdate(@ScreenOrientation orientation: Int) {
        awareEngines.forEach { aware ->
            when (aware) {
                is OrientationAware -> {
                    aware.onOrientationUpdate(orientation)
                }
            }
        }
    }

    private fun createDefaultFullscreenNativeAdEngine(
        adEngineId: Int, config: DefaultFullscreenNativeConfig
    ): FullscreenNativeAdEngine? {
        // A missing SDK or a null ad both end in a silent null return, with no error log, unlike
        // the other default builders.
        val sdk = getAdsSdk(AdPlatform.fromName(config.adPlatform))
        sdk ?: return null

        val ad = sdk.obtainFullscreenNativeAd(
            AdConfig(
                adEngineId, config.adUnitId, null
            )
        )
        ad ?: return null

        return DefaultFullscreenNativeAdEngine(applicationContext, adEngineId, ad)
    }

    private inline fun <reified T : EngineAware> dispatchAware(
        crossinline function: (T) -> Unit
    ) {
        awareEngines.forEach { if (it is T) function(it) }
    }

    /**
     * Every engine type built here is a RelayAdEngine, so this one generic step sets the callback
     * context for all of them and returns the same instance for chaining.
     */
    private fun <T : RelayAdEngine> applyCallbackContext(
        engine: T, config: AdEngineConfig
    ): T {
        engine.callbackContext = makeCallbackContext(config)
        return engine
    }

    private fun makeCallbackContext(adEngineConfig: AdEngineConfig): FusionAdContext {
        // Only faUnitId goes into the context, so engines built from configs with the same
        // faUnitId report under the same unit.
        return FusionAdContext(adEngineConfig.faUnitId)
    }

    /**
     * T is inferred from the parameter type of the builder being called. For example,
     * createDefaultRewardedAdEngine makes T a DefaultRewardedConfig, so a single call site in each
     * create method picks the right config class.
     */
    private inline fun <reified T : StrategyConfig> parseConfig(map: Map<String, Any>): T {
        try {
            // The untyped map is first turned into a JSON tree with the shared Gson instance, then
            // bound to T. Keys missing from the map are left as Gson sets them.
            val element = GsonUtil.gson.toJsonTree(map)
            return GsonUtil.gson.fromJson(element, T::class.java)
        } catch (ex: Exception) {
            logError("config parse error", ex)
            // The exception is logged and then rethrown, so a bad config map escapes the create
            // method as an exception instead of a null engine.
            throw ex
        }
    }

    private fun logError(message: String, throwable: Throwable? = null) {
        // Both log helpers use the "StrategyManager" tag, not the class name.
        Logger.e("StrategyManager", message, throwable)
    }

    private fun logInfo(message: String) {
        Logger.i("StrategyManager", message)
    }
}

private inline fun <reified T> SparseArray<T>.removeIf(function: (Int, T) -> Boolean) {
    val removingKeys = mutableSetOf<Int>()
    for (i in 0 until size()) {
        val key = keyAt(i)
        val value = valueAt(i)
        if (!function(key, value)) {
            removingKeys.add(key)
        }
    }
    removingKeys.forEach { remove(it) }
}
