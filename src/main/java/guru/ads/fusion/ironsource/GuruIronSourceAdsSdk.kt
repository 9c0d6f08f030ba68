/*
 * Adapts the ironSource LevelPlay mediation SDK to the GuruAdsSdk contract, as a single
 * process-wide instance that initializes LevelPlay at most once and hands out cached ad wrappers.
 * initialize checks adapter conflicts, registers a lifecycle observer that forwards pause and
 * resume to IronSource, then calls LevelPlay.init and reports the result through onCompleted.
 * Every ad wrapper built here gets the same impression data dispatcher, which the companion
 * registers with IronSource when it is first loaded. Interstitial and rewarded wrappers are cached
 * by cacheKey alone, while banner and MREC wrappers are rebuilt when a different activity asks for
 * the same key.
 */
package guru.ads.fusion.ironsource

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.AdsCrossAction
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.GuruAdsSdk
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.utils.ConflictDetector
import guru.ads.fusion.utils.IronSourceAdapterConflictException
import guru.ads.fusion.utils.log.Logger

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class GuruIronSourceAdsSdk private constructor(
    private val applicationContext: Context
) : GuruAdsSdk() {

    companion object {
        /**
         * Set by the first obtain call; later calls return it and ignore the context they pass.
         */
        private var instance: GuruIronSourceAdsSdk? = null

        /**
         * All four caches are keyed by AdConfig.cacheKey, and no code here removes entries, so a
         * key keeps its wrapper until a banner or MREC entry is replaced for a new activity.
         */
        private val interstitialAds = HashMap<String, GuruIronSourceInterstitialAd>()
        private val rewardedAds = HashMap<String, GuruIronSourceRewardedAd>()
        private val bannerAds = HashMap<String, GuruIronSourceBannerAd>()
        private val mrecAds = HashMap<String, GuruIronSourceMRecAd>()

        private val ironSourceActivityLifecycleObserver =
            object : Application.ActivityLifecycleCallbacks {

                // Registers only when the application context is an Application; otherwise it
                // silently does nothing and IronSource gets no pause or resume calls.
                fun attach(context: Context) {
                    (context.applicationContext as? Application)
                        ?.registerActivityLifecycleCallbacks(this)
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

                }

                override fun onActivityDestroyed(activity: Activity) {

                }

                // Fires for every activity in the app, not only ones that show ads.
                override fun onActivityPaused(activity: Activity) {
                    IronSource.onPause(activity)
                }

                override fun onActivityResumed(activity: Activity) {
                    IronSource.onResume(activity)
                }

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {

                }

                override fun onActivityStarted(activity: Activity) {
                }

                override fun onActivityStopped(activity: Activity) {
                }
            }

        //重要：全局，不是绑定activity的，只有这一个，这里不要设置状态
        private val impressionDataDispatcher = GuruIronSourceImpressionDataDispatcher()

        /**
         * Runs once, when the companion is first used (at the latest on the first obtain), so the
         * listener is added before any ad wrapper exists.
         */
        init {
            //添加监听
            IronSource.addImpressionDataListener(impressionDataDispatcher)
        }

        /**
         * Double-checked locking on the companion, so concurrent first calls build only one
         * instance.
         */
        fun obtain(applicationContext: Context): GuruIronSourceAdsSdk {
            return instance ?: synchronized(this) {
                instance ?: GuruIronSourceAdsSdk(applicationContext).also {
                    instance = it
                }
            }
        }

    }

    private val initialized = AtomicBoolean(false)

    override val adPlatform: AdPlatform = AdPlatform.ironSource

    /**
     * A conflict returns false before the initialized flag is touched, so a later call can try
     * again; a repeat call after the flag is set returns without ever calling onCompleted.
     */
    override fun initialize(adsProfile: AdsProfile, onCompleted: (GuruAdsSdk, Boolean) -> Unit) {
        try {
            ConflictDetector.assertIronSourceAdapters(adsProfile.adPlatforms)
        } catch (e: IronSourceAdapterConflictException) {
            logError("ironsource adapter conflict!", e)
            onCompleted(this, false)
            return
        }
        // compareAndSet lets exactly one caller through, even when calls race.
        if (!initialized.compareAndSet(false, true)) {
            logWarn("call already initialized! ignore!")
            return
        }
        // The flag is already true at this point, so a blank key reports false once and every
        // later initialize call is ignored.
        if (!adsProfile.ironSourceAppKey.isNullOrBlank()) {
            ironSourceActivityLifecycleObserver.attach(applicationContext)
            // Debug mode turns on adapter logging, runs the integration check and enables the test
            // suite before init starts.
            if (adsProfile.debugMode) {
                //打开调试log
                IronSource.setAdaptersDebug(true)
                //验证
                IntegrationHelper.validateIntegration(applicationContext)
                IronSource.setMetaData("is_test_suite", "enable")
            }
            val initRequest = LevelPlayInitRequest.Builder(adsProfile.ironSourceAppKey)
            val userId = adsProfile.userId
            // An empty userId leaves the request without a user id rather than sending an empty
            // one.
            if (userId.isNotEmpty()) {
                initRequest.withUserId(adsProfile.userId)
                logDebug("set userId ${adsProfile.userId} success")
            } else {
                logDebug("userId is null")
            }
            val initRequestBuilt = initRequest.build()
            // Guards onCompleted so it runs at most once, even if the listener reports both
            // success and failure.
            var isInvoked = false
            val initListener = object : LevelPlayInitListener {
                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    logDebug("IronSource initialization success")
                    if (!isInvoked) {
                        onCompleted(this@GuruIronSourceAdsSdk, true)
                        isInvoked = true
                    }
                }

                override fun onInitFailed(error: LevelPlayInitError) {
                    logWarn("IronSource initialization failed: (code: ${error.errorCode}) ${error.errorMessage}")
                    if (!isInvoked) {
                        onCompleted(this@GuruIronSourceAdsSdk, false)
                        isInvoked = true
                    }
                }
            }
            LevelPlay.init(applicationContext, initRequestBuilt, initListener)
        } else {
            logWarn("ironSourceAppKey isNullOrBlank")
            onCompleted(this, false)
        }
    }


    /**
     * computeIfAbsent means a later call with the same cacheKey but a different adConfig gets the
     * first wrapper back, built from the first config.
     */
    override fun obtainInterstitialAd(adConfig: AdConfig): GuruInterstitialAd {
        val cacheKey = adConfig.cacheKey
        return interstitialAds.computeIfAbsent(cacheKey) {
            GuruIronSourceInterstitialAd(
                applicationContext,
                adConfig,
                impressionDataDispatcher
            )
        }
    }

    override fun obtainRewardedAd(adConfig: AdConfig): GuruRewardedAd {
        val cacheKey = adConfig.cacheKey
        return rewardedAds.computeIfAbsent(cacheKey) {
            GuruIronSourceRewardedAd(
                applicationContext,
                adConfig,
                impressionDataDispatcher
            )
        }
    }

    override fun obtainBannerAd(
        activity: Activity,
        adConfig: AdConfig
    ): GuruBannerAd? {
        // Replacing the entry for a new activity drops the old wrapper from the map; nothing here
        // destroys it.
        val cacheKey = adConfig.cacheKey
        // A cached ad is returned only to the activity it was built for; another (recreated)
        // activity gets a new ad in its place.
        return bannerAds.compute(cacheKey) { _, ad ->
            ad?.takeIf { it.activity === activity } ?: GuruIronSourceBannerAd(
                activity,
                adConfig,
                impressionDataDispatcher
            )
        }
    }

    override fun obtainMRecAd(activity: Activity, adConfig: AdConfig): GuruMRecAd? {
        val cacheKey = adConfig.cacheKey
        // Same per-activity rule as banners: for example, after a rotation recreates the activity,
        // the next call returns a new MREC built on the new activity.
        return mrecAds.compute(cacheKey) { _, ad ->
            ad?.takeIf { it.activity === activity } ?: GuruIronSourceMRecAd(
                activity,
                adConfig,
                impressionDataDispatcher
            )
        }
    }

    /**
     * Always returns false, for every action.
     */
    override fun processCrossAction(action: AdsCrossAction): Boolean {
        return false
    }

    /**
     * All four log helpers use the tag IronSourceAdsSdk, so this class's output can be filtered by
     * that one tag.
     */
    private fun logDebug(message: String) {
        Logger.d("IronSourceAdsSdk", message)
    }

    private fun logError(message: String, throwable: Throwable) {
        Logger.e("IronSourceAdsSdk", message, throwable)
    }

    private fun logInfo(message: String) {
        Logger.i("IronSourceAdsSdk", message)
    }

    private fun logWarn(message: String) {
        Logger.w("IronSourceAdsSdk", message)
    }

}
