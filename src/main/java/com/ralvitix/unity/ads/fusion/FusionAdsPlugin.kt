/*
 * Bridges Unity calls to FusionAdsSdk. initialize stores the three Unity handlers, parses the
 * AdsProfile JSON and starts the SDK. Only after the SDK reports success, or is found already
 * initialized, is the instance stored in _fusionAdsSdk and success sent through IRequestHandler.
 * Engine creation parses an AdEngineConfig, builds an engine, attaches a RelayEventListener and
 * returns the engine's numeric id. The driver functions use that id to find the engine again.
 * Every engine call depends on initialize having finished first. Until then, engine lookups throw
 * FusionAdsException, and most miscellaneous calls silently do nothing.
 */
package com.ralvitix.unity.ads.fusion

import android.app.Activity
import android.util.Log

import com.applovin.sdk.AppLovinPrivacySettings
import com.google.gson.reflect.TypeToken

import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.banner.BannerShowRequest
import guru.ads.fusion.core.fullscreennative.FullscreenNativeShowRequest
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.RelayAdEngine
import guru.ads.fusion.engine.base.fullscreennative.FullscreenNativeAdEngine
import guru.ads.fusion.mock.GuruAdsMockConfig
import guru.ads.fusion.utils.FusionAdsCache
import guru.ads.fusion.utils.GsonUtil

import java.lang.ref.WeakReference

/**
 * FusionAdsPlugin 是 Fusion Ads SDK 的 Unity 桥接层
 * 负责将 Unity 的调用转发到 FusionAdsSdk，并处理结果回调
 */
class FusionAdsPlugin(activity: Activity) {

    /**
     * Held weakly so the plugin does not keep the Activity alive; assertActivityIsReady turns a
     * collected reference into a NO_ACTIVITY exception.
     */
    private val _activityRef = WeakReference(activity)

    /**
     * Null means the SDK is not ready. It is written only on the two success paths of initialize,
     * and the volatile write makes that visible to threads calling the engine functions.
     */
    @Volatile
    private var _fusionAdsSdk: FusionAdsSdk? = null

    /* * 请求处理者回调
     *
     * 用 @Volatile 修饰 _requestHandler，确保多线程环境下的可见性
     * */
    @Volatile
    private lateinit var _requestHandler: IRequestHandler

    /* * Fusion Ads SDK 云交付组件事件处理者
     *
     * 用 @Volatile 修饰 _relayEngineEventHandler，确保多线程环境下的可见性
     * */
    @Volatile
    private lateinit var _relayEngineEventHandler: IRelayEventHandler

    /* * 分析事件处理者
     *
     * 用 @Volatile 修饰 _analyticsEventHandler，确保多线程环境下的可见性
     * */
    @Volatile
    private lateinit var _analyticsEventHandler: IAnalyticsEventHandler

    //#region 初始化相关函数

    /* * 初始化回调：初始化 FusionAdsSdk
     *
     * @param requestId 请求ID，用于标识每个请求
     * @param adsProfileJsonString AdsProfile 的 JSON 字符串
     * @param requestHandler IRequestHandler 实例，用于通用请求的 Kotlin-Unity 回调
     * @param relayEventHandler IRelayEventHandler 实例，用于云交付组件的 Kotlin-Unity 回调
     * @param analyticsEventHandler IAnalyticsEventHandler 实例，用于分析事件的 Kotlin-Unity 回调
     * */
    fun initialize(
        requestId: Int,
        adsProfileJsonString: String,
        requestHandler: IRequestHandler,
        relayEventHandler: IRelayEventHandler,
        analyticsEventHandler: IAnalyticsEventHandler
    ) {
        // 先完成所有初始化的准备工作，再执行 SDK 初始化
        synchronized(this) {
            // The handlers are assigned before any validation, so they stay set even when the
            // profile JSON is rejected below. Reading a lateinit handler before initialize has run
            // throws UninitializedPropertyAccessException.
            _requestHandler = requestHandler
            _relayEngineEventHandler = relayEventHandler
            _analyticsEventHandler = analyticsEventHandler
        }
        // A blank profile, e.g. "  ", throws INVALID_ADS_PROFILE without any requestHandler
        // response, so the caller learns of it only through the exception.
        if (adsProfileJsonString.isBlank().not()) {
            lateinit var adsProfile: AdsProfile
            try {
                // A parse failure likewise throws without a callback.
                adsProfile = GsonUtil.gson.fromJson(adsProfileJsonString, AdsProfile::class.java)
            } catch (e: Exception) {
                val message = "Failed to parse AdsProfile JSON: ${e.message}"
                logError(message)
                throw FusionAdsException("INVALID_ADS_PROFILE", message)
            }
            try {
                logInfo("Requesting FusionAdsSdk initialization")
                val fusionAdsSdk = FusionAdsSdk.getInstance(assertActivityIsReady())
                // When the SDK is already initialized, the new AdsProfile is discarded, but the
                // instance is still stored and success is reported, so a repeated initialize is
                // harmless to the caller.
                if (fusionAdsSdk.isInitialized()) {
                    logWarn("request initialize while sdk already initialized! latter initialization and AdsProfile would be ignored!")
                    _fusionAdsSdk = fusionAdsSdk
                    requestHandler.onResponse(
                        InvokeResult(
                            requestId, true, true,
                            "FusionAdsSdk already initialized!"
                        )
                    )
                } else {
                    logInfo("Initializing FusionAdsSdk with AdsProfile: $adsProfile")
                    // Success is sent from the completion lambda, so _fusionAdsSdk stays null, and
                    // engine calls keep failing, until the SDK invokes it.
                    fusionAdsSdk.initialize(
                        adsProfile, AnalyticsEventHandler(_analyticsEventHandler)
                    ) {
                        logInfo("FusionAdsSdk initialized!")
                        _fusionAdsSdk = fusionAdsSdk
                        requestHandler.onResponse(
                            InvokeResult(
                                requestId, true, true,
                                "FusionAdsSdk initialized!"
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // This catch also receives the NO_ACTIVITY exception from assertActivityIsReady
                // and rewraps it as SDK_INITIALIZATION_FAILED. The caller therefore gets both a
                // failure callback and a thrown exception.
                val message = "Failed to initialize FusionAdsSdk: ${e.message}"
                logError(message)
                requestHandler.onResponse(
                    InvokeResult(
                        requestId, false, false, message, "SDK_INITIALIZATION_FAILED"
                    )
                )
                throw FusionAdsException("SDK_INITIALIZATION_FAILED", message)
            }
        } else {
            logWarn("AdsProfile is null or empty!")
            throw FusionAdsException("INVALID_ADS_PROFILE", "AdsProfile is null or empty!")
        }
    }


    //region 云交付引擎的生命周期函数（构建）

    /**
     * 构建全屏原生插页广告引擎
     *
     * @param engineConfigJsonString 需要构建的广告引擎配置 JSON 字符串
     */
    fun createNativeInterstitialEngine(engineConfigJsonString: String): Long {
        // Unlike createEngine, this path builds the engine through the SDK's FusionAdsCache, so it
        // relies on the reflective lookup in obtainFusionAdsCache.
        lateinit var strategyConfig: AdEngineConfig
        try {
            logInfo("Creating native interstitial engine with config: $engineConfigJsonString")
            strategyConfig = GsonUtil.gson.fromJson(
                engineConfigJsonString, AdEngineConfig::class.java
            )
        } catch (e: Exception) {
            logError("Failed to parse AdEngineConfig JSON: ${e.message}")
            // An unparseable config returns -1 instead of throwing, so callers must check for -1
            // as well as catch FusionAdsException.
            return -1
        }
        try {
            // A missing SDK is reported as SDK_NOT_INITIALIZED here, whereas createEngine reports
            // the same situation as ENGINE_CREATION_FAILED.
            val fusionAdsSdk = _fusionAdsSdk
                ?: throw FusionAdsException("SDK_NOT_INITIALIZED", "FusionAdsSdk尚未初始化，请先初始化SDK")

            // 使用反射获取 FusionAdsCache 对象
            val fusionAdsCache = obtainFusionAdsCache(fusionAdsSdk)

            val fullscreenNativeAdEngine = fusionAdsCache.createFullscreenNativeAdEngine(strategyConfig)
                ?: run {
                    val message = "Failed to create native interstitial ad engine - creation function returned nil"
                    logError(message)
                    throw FusionAdsException("ENGINE_CREATION_FAILED", message)
                }
            // Attaching the listener after creation routes this engine's events to the Unity relay
            // handler captured during initialize.
            fullscreenNativeAdEngine.listener = RelayEventListener(_relayEngineEventHandler)
            // The Int id is widened to Long for Unity, and the obtain functions narrow it back
            // with toInt.
            return fullscreenNativeAdEngine.id.toLong()
        } catch (e: Exception) {
            // FusionAdsException, including those from obtainFusionAdsCache, propagates to the
            // caller; any other exception is logged and mapped to -1.
            when (e) {
                is FusionAdsException -> {
                    throw e
                }
                else -> {
                    val message = "Failed to create native interstitial engine with message: ${e.message}"
                    logError(message)
                    return -1
                }
            }
        }
    }

    /* * 构建普通云交付引擎
    * @param engineConfigJsonString 需要构建的广告引擎配置 JSON 字符串
    * @param engineCreator 一个函数，用于根据 FusionAdsSdk 和广告引擎配置创建广告引擎实例
    * @return 构建好的广告引擎 ID
    * */
    internal fun <T : RelayAdEngine> createEngine(
        engineConfigJsonString: String,
        engineCreator: (FusionAdsSdk, AdEngineConfig) -> T?
    ): Long {
        lateinit var strategyConfig: AdEngineConfig
        try {
            logInfo("Creating engine with config: $engineConfigJsonString")
            strategyConfig = GsonUtil.gson.fromJson(
                engineConfigJsonString, AdEngineConfig::class.java
            )
        } catch (e: Exception) {
            logError("Failed to parse AdEngineConfig JSON: ${e.message}")
            return -1
        }
        try {
            val fusionAdsSdk = _fusionAdsSdk
            // A null SDK and a creator that returns null both end in the same
            // ENGINE_CREATION_FAILED exception.
            val engine = fusionAdsSdk?.run {
                engineCreator(this, strategyConfig)
            } ?: run {
                logError("Failed to create ad engine - creation function returned nil")
                throw FusionAdsException("ENGINE_CREATION_FAILED", "Failed to create ad engine - creation function returned nil")
            }
            // Every engine built here gets its own RelayEventListener wrapping the shared relay
            // handler.
            engine.listener = RelayEventListener(_relayEngineEventHandler)
            return engine.id.toLong()
        } catch (e: Exception) {
            when (e) {
                is FusionAdsException -> {
                    throw e
                }
                else -> {
                    // Exceptions thrown inside engineCreator are swallowed and reported only as
                    // -1, so their cause appears only in the log.
                    logError("Failed to create engine in engineCreator with message: ${e.message}")
                    return -1
                }
            }
        }
    }

    //endregion

    //region 云交付引擎的生命周期函数（驱动）

    fun createBannerAdEngine(engineConfigJsonString: String): Long =
        createEngine(engineConfigJsonString, CreateBannerAdEngineRef)

    /**
     * Each driver looks the engine up through obtainEngine with a fixed getter and calls one
     * method on it. An unknown id or an uninitialized SDK throws ENGINE_OBTAIN_FAILED rather than
     * returning false.
     */
    fun initializeBannerAdEngine(engineId: Long) = obtainEngine(engineId, InitializeBannerAdEngineRef).initialize()

    fun loadBannerAdEngine(engineId: Long): Boolean = obtainEngine(engineId, LoadBannerAdEngineRef).load()

    fun showBannerAdEngine(engineId: Long, request: BannerShowRequest): Boolean =
        obtainEngine(engineId, ShowBannerAdEngineRef).show(request)

    fun hideBannerAdEngine(engineId: Long): Boolean = obtainEngine(engineId, HideBannerAdEngineRef).hide()

    fun destroyBannerAdEngine(engineId: Long): Boolean = obtainEngine(engineId, DestroyBannerAdEngineRef).destroy()

    /**
     * Unity receives the state as the name of the engine's current state identifier, so a renamed
     * state changes the string the Unity side sees.
     */
    fun getBannerAdEngineState(engineId: Long): String =
        obtainEngine(engineId, GetBannerAdStateEngineRef).getCurrentStateIdentifier().name

    fun createInterstitialAdEngine(engineConfigJsonString: String): Long =
        createEngine(engineConfigJsonString, CreateInterstitialAdEngineRef)

    fun initializeInterstitialAdEngine(engineId: Long) =
        obtainEngine(engineId, InitializeInterstitialAdEngineRef).initialize()

    fun loadInterstitialAdEngine(engineId: Long): Boolean = obtainEngine(engineId, LoadInterstitialAdEngineRef).load()

    fun showInterstitialAdEngine(engineId: Long, request: InterstitialShowRequest): Boolean =
        obtainEngine(engineId, ShowInterstitialAdEngineRef).show(request)

    fun destroyInterstitialAdEngine(engineId: Long): Boolean =
        obtainEngine(engineId, DestroyInterstitialAdEngineRef).destroy()

    fun getInterstitialAdEngineState(engineId: Long): String =
        obtainEngine(engineId, GetInterstitialAdStateEngineRef).currentStateIdentifier.name

    fun createRewardedAdEngine(engineConfigJsonString: String): Long =
        createEngine(engineConfigJsonString, CreateRewardedAdEngine)

    fun initializeRewardedAdEngine(engineId: Long) = obtainEngine(engineId, InitializeRewardedAdEngine).initialize()

    fun loadRewardedAdEngine(engineId: Long): Boolean = obtainEngine(engineId, LoadRewardedAdEngine).load()

    fun showRewardedAdEngine(engineId: Long, request: RewardedShowRequest): Boolean =
        obtainEngine(engineId, ShowRewardedAdEngine).show(request)

    fun destroyRewardedAdEngine(engineId: Long): Boolean = obtainEngine(engineId, DestroyRewardedAdEngine).destroy()

    fun getRewardedAdEngineState(engineId: Long): String =
        obtainEngine(engineId, GetRewardedAdStateEngine).currentStateIdentifier.name

    /**
     * Native interstitial drivers go through obtainNativeInterstitialEngine, which distinguishes
     * SDK_NOT_INITIALIZED from an unknown id.
     */
    fun initializeNativeInterstitialEngine(engineId: Long) = obtainNativeInterstitialEngine(engineId).initialize()

    fun loadNativeInterstitialEngine(engineId: Long): Boolean = obtainNativeInterstitialEngine(engineId).load()

    fun showNativeInterstitialEngine(engineId: Long, request: FullscreenNativeShowRequest): Boolean =
        obtainNativeInterstitialEngine(engineId).show(request)

    fun destroyNativeInterstitialEngine(engineId: Long): Boolean = obtainNativeInterstitialEngine(engineId).destroy()

    fun getNativeInterstitialEngineState(engineId: Long): String =
        obtainNativeInterstitialEngine(engineId).currentStateIdentifier.name

    //endregion

    //#region FusionAds 自身杂项功能

    fun openDebugger(adPlatformName: String) {
        // Like the other calls below that use ?., this is a silent no-op when the SDK is not yet
        // stored.
        _fusionAdsSdk?.openDebugger(AdPlatform.fromName(adPlatformName))
    }

    /**
     * 从 Unity 侧更新 Orientation 状态
     * @param orientation 屏幕方向
     */
    fun updateOrientation(orientation: Int) {
        _fusionAdsSdk?.updateOrientation(orientation)
    }

    /* * 更新 UID2Token
     * @param uid2Token UID2Token 字符串
     */
    fun updateUid2Token(uid2Token: String) {
        _fusionAdsSdk?.updateUid2Token(uid2Token)
    }

    /* * 是否为平板设备
     */
    fun isTablet(): Boolean {
        // This throws NO_ACTIVITY if the Activity is gone, but returns false rather than throwing
        // when the SDK is not ready.
        assertActivityIsReady()
        return _fusionAdsSdk?.isTablet() ?: false
    }

    /*
      * 清缓存
      * */
    fun clearEngineCaches() {
        _fusionAdsSdk?.clearCachedEngines()
    }

    /*
     * 开启隐私政策设置
     * */
    fun afterAcceptPrivacy() {
        logInfo("开启自定义隐私政策")
        // Consent is written straight to the AppLovin settings, always as true, whether or not the
        // SDK is initialized.
        AppLovinPrivacySettings.setHasUserConsent(true)
    }

    private fun obtainFusionAdsCache(fusionAdsSdk: FusionAdsSdk): FusionAdsCache {
        try {
            // FusionAdsSdk keeps its cache in a non-public field named "cache". If that field is
            // missing, the resulting NoSuchFieldException becomes ENGINE_OBTAIN_FAILED in the
            // catch below.
            val field = FusionAdsSdk::class.java.getDeclaredField("cache")
            field.isAccessible = true
            val cache = field.get(fusionAdsSdk)

            // A field whose value has another type fails the same way instead of raising a
            // ClassCastException.
            return (cache as? FusionAdsCache) ?: run {
                val message = "Failed to cast FusionAdsSdk cache field to FusionAdsCache"
                logError(message)
                throw FusionAdsException("ENGINE_OBTAIN_FAILED", message)
            }
        } catch (e: Exception) {
            when (e) {
                is FusionAdsException -> {
                    throw e
                }

                else -> {
                    val message = "Failed to obtain FusionAdsCache from FusionAdsSdk: ${e.message}"
                    logError(message)
                    throw FusionAdsException("ENGINE_OBTAIN_FAILED", message)
                }
            }
        }
    }


    fun axonTrackEvent(eventName: String, paramsJsonString: String?) {
        // The checks run in order: Activity, then SDK, both throwing. A blank event name then
        // returns silently, so "  " is ignored only when both are ready.
        assertActivityIsReady()
        assertSdkIsReady()
        if (eventName.trim().isEmpty()) {
            logWarn("axonTrackEvent ignored: eventName is blank")
            return
        }

        // Null or blank params pass a null map, and the event is still tracked. Malformed JSON
        // such as "{bad" drops the whole event, because the return inside the inline getOrElse
        // leaves axonTrackEvent.
        val paramsMap: Map<String, Any?>? = paramsJsonString
            ?.takeIf { it.isNotBlank() }
            ?.let { jsonText ->
                runCatching {
                    // The TypeToken carries the generic Map type to Gson; a plain Map class
                    // literal would lose the key and value types.
                    val mapType = object : TypeToken<Map<String, Any?>>() {}.type
                    GsonUtil.gson.fromJson<Map<String, Any?>>(jsonText, mapType)
                }.getOrElse {
                    logWarn("axonTrackEvent ignored: invalid paramsJsonString")
                    return
                }
            }
        _fusionAdsSdk?.axonTrackEvent(eventName, paramsMap)
    }


    /**
     * Unity ids are Long but the getters take Int, so toInt keeps only the low 32 bits; for
     * example, 4294967297 becomes 1. A null SDK and an unknown id produce the same
     * ENGINE_OBTAIN_FAILED message.
     */
    internal fun <T : Any> obtainEngine(
        engineId: Long,
        engineGetter: (FusionAdsSdk, Int) -> T?
    ): T {
        return _fusionAdsSdk?.run {
            engineGetter(this, engineId.toInt())
        } ?: run {
            val message = "Failed to obtain engine in engineGetter with id: $engineId"
            logError(message)
            throw FusionAdsException("ENGINE_OBTAIN_FAILED", message)
        }
    }
    internal fun obtainNativeInterstitialEngine(engineId: Long): FullscreenNativeAdEngine {
        val fusionAdsSdk = _fusionAdsSdk ?: run {
            val message = "FusionAdsSdk尚未初始化，请先初始化SDK"
            logWarn(message)
            throw FusionAdsException(
                "SDK_NOT_INITIALIZED", message
            )
        }
        // Native interstitial engines are looked up in the cache reached by reflection, the same
        // cache they were created in.
        val fusionAdsCache = obtainFusionAdsCache(fusionAdsSdk)
        return fusionAdsCache.getFullscreenNativeAdEngine(engineId.toInt())
            ?: run {
                val message =
                    "Failed to obtain native interstitial engine with id: $engineId"
                logError(message)
                throw FusionAdsException("ENGINE_OBTAIN_FAILED", message)
            }
    }


    internal fun assertSdkIsReady() {
        // Used where a missing SDK must stop the call with an exception rather than be skipped
        // with ?.
        if (_fusionAdsSdk == null) {
            val message = "FusionAdsSdk尚未初始化，请先初始化SDK"
            logWarn(message)
            throw FusionAdsException(
                "SDK_NOT_INITIALIZED", message
            )
        }
    }

    /**
     * 设置 Mock 配置
     * 传入空字符串或 null 时应用默认配置
     * @param payloadJsonString 完整 MockAdsConfig JSON 字符串
     */
    fun setMockAdsConfig(payloadJsonString: String?) {
        // Trimming makes a whitespace-only payload count as empty, so it gets the default
        // GuruAdsMockConfig.
        val normalizedPayload = payloadJsonString?.trim()
        logInfo(
            "setMockAdsConfig called, hasPayload=${!normalizedPayload.isNullOrEmpty()}, payloadLength=${normalizedPayload?.length ?: 0}"
        )
        val mockConfig = if (normalizedPayload.isNullOrEmpty()) {
            logInfo("setMockAdsConfig: payload is empty, using default config")
            GuruAdsMockConfig()
        } else {
            // A payload of JSON null makes fromJson return null, which the elvis below also turns
            // into the default config. Real parse errors are thrown with the INVALID_ADS_PROFILE
            // code.
            runCatching {
                GsonUtil.gson.fromJson(normalizedPayload, GuruAdsMockConfig::class.java)
            }.getOrElse { error ->
                val message = "Failed to parse GuruAdsMockConfig JSON: ${error.message}"
                logError(message)
                throw FusionAdsException("INVALID_ADS_PROFILE", message)
            } ?: GuruAdsMockConfig()
        }
        // The whole parsed config is logged, so the applied values can be checked in logcat.
        logInfo("setMockAdsConfig parsed config=${GsonUtil.gson.toJson(mockConfig)}")
        // setMockAdsConfig is called on FusionAdsSdk itself, not on the stored instance, so it
        // works before initialize.
        FusionAdsSdk.setMockAdsConfig(mockConfig)
        logInfo("setMockAdsConfig applied")
    }

    internal fun assertActivityIsReady(): Activity {
        // This returns the live Activity for callers that need it, such as
        // FusionAdsSdk.getInstance; otherwise it throws.
        return _activityRef.get() ?: run {
            val message = "Activity已被回收，请重新获取有效Activity"
            logWarn(message)
            throw FusionAdsException(
                "NO_ACTIVITY", message
            )
        }
    }
    //endregion

    //#region 日志函数

    internal fun logInfo(message: String) {
        // All four log helpers share TAG, so every message from the plugin can be filtered under
        // one tag.
        Log.i(TAG, message)
    }

    internal fun logWarn(message: String) {
        Log.w(TAG, message)
    }

    internal fun logDebug(message: String) {
        Log.d(TAG, message)
    }

    internal fun logError(message: String) {
        Log.e(TAG, message)
    }

    companion object {
        const val TAG = "FusionAdsPlugin"
    }

    //#endregion
}
