/*
 * FusionAdsSdk is a process-wide facade over several ad platform SDKs, kept as one lazily built
 * singleton that holds the application context and a weak reference to the latest Activity passed
 * in. initialize runs once: it starts each platform named in the profile through a built-in or
 * externally registered factory, and it registers every SDK that reports success with the shared
 * AdsEngineManager. Engine creation and lookup go through a FusionAdsCache built on that same
 * manager, and banner and MRec engines also need a live attached Activity. Consent, UID2 tokens,
 * event tracking and test suites are passed straight to the vendor SDKs.
 */
package guru.ads.fusion

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.bytedance.sdk.openadsdk.mtestsuite.api.PAGMTestSuite
import com.google.android.gms.ads.MobileAds
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBExternalUserId
import com.tradplus.ads.base.network.TPSettingManager
import com.tradplus.ads.base.network.response.UserDataInfo
import guru.ads.fusion.admob.GuruAdMobAdsSdk
import guru.ads.fusion.clientbidding.FusionBiddingAdsSdk
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.GuruAdsSdk
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdsEngineManager
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.engine.base.banner.BannerAdEngine
import guru.ads.fusion.engine.base.interstitial.InterstitialAdEngine
import guru.ads.fusion.engine.base.mrec.MRecAdEngine
import guru.ads.fusion.engine.base.rewarded.RewardedAdEngine
import guru.ads.fusion.ironsource.GuruIronSourceAdsSdk
import guru.ads.fusion.max.GuruMaxAdsSdk
import guru.ads.fusion.mock.GuruAdsMockConfig
import guru.ads.fusion.mock.GuruMockAdsSdk
import guru.ads.fusion.pangle.GuruPangleAdsSdk
import guru.ads.fusion.utils.AdsHelper
import guru.ads.fusion.utils.AnalyticsEventHandler
import guru.ads.fusion.utils.AnalyticsEvents
import guru.ads.fusion.utils.FusionAdsCache
import guru.ads.fusion.utils.MapFormatUtils
import guru.ads.fusion.utils.SdkAnalyticsEvents
import guru.ads.fusion.utils.log.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.annotations.TestOnly
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance, which keeps a single shared
 * object.
 */
public class FusionAdsSdk private constructor(
    private val applicationContext: Context,
) {

    /**
     * Holds only the platform SDKs that reported a successful start, and is shared with every
     * cache this class creates.
     */
    private val adsEngineManager: AdsEngineManager = AdsEngineManager(applicationContext)
    
    /**
     * The default cache behind the create and get engine methods; caches from createCache are
     * separate from it.
     */
    private val cache = FusionAdsCache(adsEngineManager)

    /**
     * Set by the first initialize call and never cleared on this object; resetForTesting drops the
     * whole instance instead.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Weak so the SDK does not keep an Activity alive; each attach replaces the previous one.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Remembered so that replacing the handler can unregister the old one from AnalyticsEvents.
     */
    private var analyticsEventHandler: AnalyticsEventHandler? = null
    /**
     * Copied from the profile in initialize; until then axonTrackEvent writes no verbose log.
     */
    private var debugEnabled = false

    public companion object {

        /**
         * Volatile so the double-checked read in getInstanceInternal sees a fully built instance.
         */
        @Volatile
        private var instance: FusionAdsSdk? = null

        /*
         * 根据 FusionAds 统一格式选择的 AdsSDK 映射表
         */
        private val adPlatformSdkMapping: Map<AdPlatform, (Context) -> GuruAdsSdk> = mapOf(
            AdPlatform.MAX to GuruMaxAdsSdk::obtain,
            AdPlatform.adMob to GuruAdMobAdsSdk::obtain,
            AdPlatform.ironSource to GuruIronSourceAdsSdk::obtain,
            AdPlatform.pangle to GuruPangleAdsSdk::obtain,
            AdPlatform.FusionBidding to FusionBiddingAdsSdk::obtain,
            AdPlatform.mock to GuruMockAdsSdk::obtain,
        )

        /*
         * 外部注入的 ad sdk 初始化器
         */
        private val externalAdPlatformSdkMapping = mutableMapOf<AdPlatform, (Context) -> GuruAdsSdk>()

        /**
         * The context is used only when the first instance is built; later calls return that
         * instance and ignore the argument.
         */
        private fun getInstanceInternal(applicationContext: Context): FusionAdsSdk {
            return instance ?: synchronized(this) {
                instance ?: FusionAdsSdk(applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * Clears the default cache's engines, drops the singleton and clears external mappings, so
         * the next getInstance returns a fresh, uninitialized object.
         */
        @TestOnly
        fun resetForTesting() {
            instance?.clearCachedEngines()
            instance = null
            externalAdPlatformSdkMapping.clear()
        }

        /**
         * Returns null when no instance exists or the attached Activity has been collected.
         */
        internal fun getAttachedActivity(): Activity? {
            return instance?.activityRef?.get()
        }

        /**
         * Entries are merged over the built-in map in initialize, so a platform registered here
         * replaces the built-in factory, but only if registered before initialize runs.
         */
        @TestOnly
        public fun registerExternalAdPlatformSdkMapping(
            platform: AdPlatform,
            initializer: (Context) -> GuruAdsSdk,
        ) {
            externalAdPlatformSdkMapping[platform] = initializer
        }

        /**
         * Attaches the context only when it is an Activity; otherwise the earlier attachment
         * stays.
         */
        @JvmStatic
        public fun getInstance(context: Context): FusionAdsSdk {
            val applicationContext = context.applicationContext
            return getInstanceInternal(applicationContext).also {
                if (context is Activity) {
                    it.attachActivity(context)
                }
            }
        }

        @JvmStatic
        public fun getInstance(activity: Activity): FusionAdsSdk {
            val applicationContext = activity.applicationContext
            return getInstanceInternal(applicationContext).also {
                it.attachActivity(activity)
            }
        }

        /**
         * Static variant that checks the given context instead of the stored application context.
         */
        @JvmStatic
        public fun isTablet(context: Context): Boolean {
            return AppLovinSdkUtils.isTablet(context)
        }

        @JvmStatic
        public fun setMockAdsConfig(mockAdsConfig: GuruAdsMockConfig) {
            GuruMockAdsSdk.setMockAdsConfig(mockAdsConfig)
        }

        @JvmStatic
        fun onTrimMemory(level: Int) {
        }

    }

    private fun logWarn(msg: String) {
        Logger.w("FusionAdsSdk", msg)
    }

    private fun logInfo(msg: String) {
        Logger.i("FusionAdsSdk", msg)
    }

    /**
     * Sends the event straight to the AppLovin SDK instance whether or not MAX was started here;
     * null params become an empty map, and any throwable is logged and swallowed.
     */
    public fun axonTrackEvent(eventName: String, params: Map<String, Any?>?) {
        if (debugEnabled) {
            Logger.v(
                "AxonEvents",
                "$eventName, params=${MapFormatUtils.format(params)}"
            )
        }
        // hasAdsSdk is true only after MAX has reported a successful start through initialize.
        if (!adsEngineManager.hasAdsSdk(AdPlatform.MAX)) {
            Logger.w(
                "AxonEvents",
                "trackEvent $eventName called without a registered FusionAds MAX sdk; relying on external AppLovinSdk initialization"
            )
        }

        try {
            val appLovinSdk = AppLovinSdk.getInstance(applicationContext)
            
            appLovinSdk.eventService.trackEvent(eventName, params ?: emptyMap())
            
        } catch (throwable: Throwable) {
            Logger.e("AxonEvents", "trackEvent $eventName failed", throwable)
        }
    }

    /**
     * Synchronized so concurrent swaps cannot leave two handlers registered; passing the current
     * handler changes nothing, and passing null only unregisters.
     */
    private fun setAnalyticsEventHandler(newHandler: AnalyticsEventHandler?) {
        synchronized(this) {
            val previousHandler = analyticsEventHandler
            if (newHandler != previousHandler) {
                previousHandler?.let { AnalyticsEvents.unregisterHandler(it) }
                newHandler?.let { AnalyticsEvents.registerHandler(it) }
            }
            analyticsEventHandler = newHandler
        }
    }

    /**
     * Sets consent only in the AppLovin privacy settings; the other SDKs are not told here.
     */
    fun afterAcceptPrivacy() {
        Logger.i("Ads", "applovin native callAfterAcceptPrivacy")
        AppLovinPrivacySettings.setHasUserConsent(true, applicationContext)
    }

    public fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    @TestOnly
    fun clearCachedEngines() {
        // Affects only the default cache; caches returned by createCache keep their engines.
        cache.clear(false)
    }

    /**
     * Each call returns a new cache on the same manager, and engines made through it are not found
     * by the get methods of this class.
     */
    public fun createCache(): FusionAdsCache {
        return FusionAdsCache(adsEngineManager)
    }

    /* ---------------------------------------------
     * create engines
     * --------------------------------------------- */

    public fun createBannerAdEngine(adEngineConfig: AdEngineConfig): BannerAdEngine? {
        val currentActivity = activityRef?.get()
        // Returns null when no Activity is attached, or when it is finishing or destroyed, because
        // the banner engine is built against that Activity.
        return if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) null else cache.createBannerAdEngineByActivity(currentActivity, adEngineConfig)
    }

    /**
     * Needs no Activity, so unlike banner and MRec it works before any Activity is attached.
     */
    public fun createInterstitialAdEngine(adEngineConfig: AdEngineConfig): InterstitialAdEngine? {
        return cache.createInterstitialAdEngine(adEngineConfig)
    }

    public fun createMRecAdEngine(adEngineConfig: AdEngineConfig): MRecAdEngine? {
        val currentActivity = activityRef?.get()
        // Same live-Activity rule as banners: a missing, finishing or destroyed Activity yields
        // null.
        if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
            return null
        }
        return cache.createMRecAdEngineByActivity(currentActivity, adEngineConfig)
    }

    public fun createRewardedAdEngine(adEngineConfig: AdEngineConfig): RewardedAdEngine? {
        return cache.createRewardedAdEngine(adEngineConfig)
    }

    /* ---------------------------------------------
     * 获取已存在 engine
     * 每次调用如果有已存在的则不会创建新的 Engine
     * --------------------------------------------- */

    public fun getBannerAdEngine(id: Int): BannerAdEngine? {
        // The get methods look only in the default cache and return null for an unknown id, never
        // creating an engine.
        return cache.getBannerAdEngine(id)
    }

    public fun getInterstitialAdEngine(id: Int): InterstitialAdEngine? {
        return cache.getInterstitialAdEngine(id)
    }

    public fun getMRecAdEngine(id: Int): MRecAdEngine? {
        return cache.getMRecAdEngine(id)
    }

    public fun getRewardedAdEngine(id: Int): RewardedAdEngine? {
        return cache.getRewardedAdEngine(id)
    }

    /*
     * ------------------------------------------------------
     * sdk 初始化
     * ------------------------------------------------------
     */

    /**
     * @param onInitialized 所有 sdk 已经初始化完成
     */
    public fun initialize(
        adsProfile: AdsProfile,
        analyticsEventHandler: AnalyticsEventHandler?,
        onInitialized: () -> Unit,
    ) {
        // Runs on every call, even ignored repeats, so the latest profile's debugMode always
        // applies to logging.
        Logger.initialize(applicationContext, adsProfile.debugMode)
        // Only the first caller gets past this, and the flag is set before any platform reports,
        // so isInitialized is already true while SDKs are still starting.
        if (initialized.compareAndSet(false, true)) {
            val startAt = SystemClock.elapsedRealtime()
            setAnalyticsEventHandler(analyticsEventHandler)
            debugEnabled = adsProfile.debugMode
            // On a shared key the external factory wins, because the right-hand map of plus takes
            // precedence.
            val mergedMapping = adPlatformSdkMapping + externalAdPlatformSdkMapping
            // Only platforms with an initializer report, so only they are waited for.
            val adPlatformsRemaining: HashSet<AdPlatform> = HashSet(adsProfile.adPlatforms.filter { it in mergedMapping })
            // Every platform reports exactly once through this callback, whether it succeeded or
            // not. onInitialized runs when the last platform listed in the profile with an
            // initializer has reported, or at once below when there is none. Because the set is a
            // HashSet, a platform listed twice is removed by its first report.
            val onSdkInitialized = { adsSdk: GuruAdsSdk, success: Boolean ->
                if (success) {
                    // A failed SDK is never added, so getAdsSdk keeps returning null for that
                    // platform.
                    adsEngineManager.addAdsSdk(adsSdk)
                    logInfo("SDK initialized: ${adsSdk.adPlatform}")
                } else {
                    logWarn("SDK initialized failed: ${adsSdk.adPlatform}")
                }
                adPlatformsRemaining.remove(adsSdk.adPlatform)
                if (adPlatformsRemaining.isEmpty()) {
                    // Example: a profile with MAX, adMob and an unmapped platform waits for MAX
                    // and adMob; after both report, onInitialized runs and the elapsed time is
                    // sent as the init audit event.
                    onInitialized.invoke()
                    val initDuration = SystemClock.elapsedRealtime() - startAt
                    SdkAnalyticsEvents.faAuditSdkInit(initDuration)
                }
            }
            // When no listed platform has a factory, onInitialized runs before the loop and no
            // audit event is sent.
            if (adPlatformsRemaining.isEmpty()) onInitialized.invoke()
            for (platform in adsProfile.adPlatforms) {
                val initializer = mergedMapping[platform]
                if (initializer != null) {
                    logInfo("SDK initializing: $platform")
                    // Each factory is called with the application context, and the SDK it returns
                    // reports back through onSdkInitialized.
                    initializer.invoke(applicationContext).initialize(adsProfile, onSdkInitialized)
                } else {
                    logWarn("ad sdk initializer not exists for ad platform: $platform!")
                }
            }
        } else {
            // Later calls never invoke their onInitialized and leave the analytics handler and
            // debug flag as they were.
            logWarn("FusionAds Already initialized! ignore!", )
        }
    }

    public fun isInitialized(): Boolean {
        return initialized.get()
    }

    /**
     * Only MAX, ironSource, adMob and pangle open a tool; null or any other platform just logs a
     * warning.
     */
    public fun openDebugger(adPlatform: AdPlatform?) {
        if (adPlatform == AdPlatform.MAX) {
            val appLovinSdk = AppLovinSdk.getInstance(applicationContext)

            appLovinSdk.showMediationDebugger()
        } else if (adPlatform == AdPlatform.ironSource) {
            IronSource.launchTestSuite(applicationContext)
        } else if (adPlatform == AdPlatform.adMob) {
            MobileAds.openAdInspector(applicationContext) { }
        } else if (adPlatform == AdPlatform.pangle) {
            PAGMTestSuite.launchTestSuite(applicationContext)
        } else {
            logWarn("no debugger supports for adPlatform ${adPlatform}")
        }
    }

    /**
     * Null until that platform has reported a successful start.
     */
    public fun getAdsSdk(adPlatform: AdPlatform): GuruAdsSdk? {
        return adsEngineManager.getAdsSdk(adPlatform)
    }

    public fun updateOrientation(@ScreenOrientation orientation: Int) {
        adsEngineManager.dispatchOrientationUpdate(orientation)
    }

    public fun updateUid2Token(uid2Token: String?) {
        // Continues only when the token is non-null and AdsHelper.setUid2Token returns true; the
        // token is then given to InMobi, OpenWrap and TradPlus.
        if (null != uid2Token && AdsHelper.setUid2Token(uid2Token)) {
            Logger.d("Ads", "set uid2Token success")
            val pii = JSONObject()
            pii.put("uidapi.com", uid2Token)
            InMobiSdk.setPublisherProvidedUnifiedId(pii)
            val externalUserId = POBExternalUserId("uidapi.com", uid2Token)
            externalUserId.setAtype(1)
            OpenWrapSDK.addExternalUserId(externalUserId)

            val userDataInfo = UserDataInfo()
            userDataInfo.setAdvertisingToken(uid2Token)
            TPSettingManager.getInstance().setUserDataInfo(userDataInfo)
        }
    }

    /**
     * Uses the stored application context, so no Activity is needed.
     */
    public fun isTablet(): Boolean {
        return AppLovinSdkUtils.isTablet(applicationContext)
    }
}
