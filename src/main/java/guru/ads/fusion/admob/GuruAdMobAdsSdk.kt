/*
 * Provides the AdMob side of GuruAdsSdk as one shared instance that obtain creates lazily.
 * initialize runs at most once: it applies a test-device request configuration in debug mode,
 * starts MobileAds on an IO coroutine and reports the outcome to onCompleted on the main
 * dispatcher. The obtain*Ad methods return ad wrappers cached by AdConfig.cacheKey in
 * companion-level maps. Interstitial and rewarded ads use the application context and are reused
 * for the life of the process, while banner and MRec ads are rebuilt when a different activity
 * asks for them.
 */
package guru.ads.fusion.admob

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.AdsCrossAction
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.GuruAdsSdk
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.utils.log.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GuruAdMobAdsSdk private constructor(private val applicationContext:Context): GuruAdsSdk() {

    /**
     * Set to true on the first initialize call and never reset, even when initialization throws,
     * so every later call returns early.
     */
    private val initialized = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    override val adPlatform: AdPlatform = AdPlatform.adMob
    companion object {
        /**
         * The singleton and the ad caches live in the companion, so they are shared across the
         * whole process.
         */
        private var instance: GuruAdMobAdsSdk? = null
        private val interstitialAds =  hashMapOf<String, GuruAdMobInterstitialAd>()
        private val rewardedAds =  hashMapOf<String, GuruAdMobRewardedAd>()
        private val bannerAds =  hashMapOf<String, GuruAdMobBannerAd>()
        private val mrecAds =  hashMapOf<String, GuruAdMobMRecAd>()

        /**
         * Double-checked locking: the unlocked read serves the common case, and the second check
         * under the lock stops two threads from both constructing. A context passed after the
         * first call is ignored.
         */
        fun obtain(applicationContext: Context): GuruAdMobAdsSdk {
            return instance ?: synchronized(this) {
                instance ?: GuruAdMobAdsSdk(applicationContext).also { instance = it }
            }
        }
    }


    private fun logDebug(msg: String)
    {
        Logger.d("AdMobAdsSdk", msg)
    }

    private fun logInfo(msg: String)
    {
        Logger.i("AdMobAdsSdk", msg)
    }

    private fun logWarn(msg: String)
    {
        Logger.w("AdMobAdsSdk", msg)
    }

    override fun initialize(adsProfile: AdsProfile, onCompleted: (GuruAdsSdk, Boolean) -> Unit) {
        // Only the caller that switches false to true goes on; every other caller returns without
        // onCompleted ever being invoked.
        if (!initialized.compareAndSet(false, true)) {
            logWarn("call already initialized! ignore!")
            return
        }
        // Runs before MobileAds.initialize so that the test device list applies to every ad
        // request.
        if (adsProfile.debugMode) {
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(listOf("ABCDEF012345")).build()
            MobileAds.setRequestConfiguration(configuration)
        }
        CoroutineScope(Dispatchers.IO).launch {
            logDebug("Admob start initializing")
            try {
                // The status passed to the listener is only logged, so onCompleted receives true
                // whenever the listener fires, whatever the status contains.
                MobileAds.initialize(applicationContext) { initializationStatus ->
                    logDebug("AdMob initialization completed with status: $initializationStatus")
                    CoroutineScope(Dispatchers.Main).launch {
                        onCompleted(this@GuruAdMobAdsSdk,true)
                    }
                }
            } catch (e: Exception) {
                // Reached only if the initialize call itself throws; failure is reported as false
                // on the main dispatcher.
                Logger.e("AdMobAdsSdk", "Admob sdk initialize failed", e)
                CoroutineScope(Dispatchers.Main).launch {
                    onCompleted(this@GuruAdMobAdsSdk, false)
                }
            }
        }
    }

    override fun processCrossAction(action: AdsCrossAction): Boolean {
        // Returns false for every action, so this platform handles no cross actions.
        return false
    }


    override fun obtainBannerAd(
        activity: Activity,
        adConfig: AdConfig
    ): GuruBannerAd? {
        val cacheKey = adConfig.cacheKey ;
        // A cached ad is returned only to the activity it was built for; another (recreated)
        // activity gets a new ad in its place. The adConfig of later calls is ignored.
        var ad = bannerAds[cacheKey]
        if(null == ad || ad.activity !== activity){
            ad = GuruAdMobBannerAd(activity, adConfig)
            bannerAds[cacheKey] = ad ;
        }
        return ad;
    }

    override fun obtainInterstitialAd(adConfig: AdConfig): GuruInterstitialAd {
        val cacheKey = adConfig.cacheKey
        // Keyed only by cacheKey, so a later call with a different adConfig but the same key gets
        // the ad built from the first config.
        var ad = interstitialAds[cacheKey]
        if(null == ad){
            ad = GuruAdMobInterstitialAd(applicationContext, adConfig)
            interstitialAds[cacheKey] = ad ;
        }
        return ad;
    }

    override fun obtainMRecAd(activity: Activity, adConfig: AdConfig): GuruMRecAd? {
        val cacheKey = adConfig.cacheKey
        var ad = mrecAds[cacheKey]
        // Same activity check as for banners: a new ad replaces the map entry when another
        // activity makes the request.
        if(null == ad || ad.activity !== activity){
            ad = GuruAdMobMRecAd(activity, adConfig)
            mrecAds[cacheKey] = ad ;
        }
        return ad;
    }

    override fun obtainRewardedAd(adConfig: AdConfig): GuruRewardedAd {
        val cacheKey = adConfig.cacheKey
        // Same reuse rule as for interstitials: the first adConfig seen for a cacheKey decides the
        // rewarded ad for that key.
        var ad = rewardedAds[cacheKey]
        if(null == ad){
            ad = GuruAdMobRewardedAd(applicationContext, adConfig)
            rewardedAds[cacheKey] = ad ;
        }
        return ad;
    }

}
