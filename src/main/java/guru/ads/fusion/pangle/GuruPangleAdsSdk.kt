/*
 * Connects the Pangle mediation SDK to the GuruAdsSdk abstraction. A single process-wide instance
 * initializes Pangle at most once, using the profile's app id, and reports the result on the main
 * thread. It then hands out interstitial and rewarded ad objects, cached by each config's
 * cacheKey. Banner and MRec requests return null, and cross actions are reported as not handled.
 */
package guru.ads.fusion.pangle

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.api.PAGMInitSuccessModel
import com.bytedance.sdk.openadsdk.api.init.PAGMConfig
import com.bytedance.sdk.openadsdk.api.init.PAGMSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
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

class GuruPangleAdsSdk private constructor(private val applicationContext: Context) : GuruAdsSdk() {
    /**
     * Flipped before the app id is checked, so a call with a blank id still uses up the single
     * attempt and every later initialize call is ignored.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Bound to the main looper so that onCompleted runs on the UI thread, whatever thread Pangle's
     * callbacks arrive on.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    companion object {
        private var instance: GuruPangleAdsSdk? = null
        // Companion-level maps shared for the process lifetime; plain HashMaps, so callers get the
        // same ad object for a repeated cacheKey.
        private val interstitialAds = HashMap<String, GuruPangleInterstitialAd>()
        private val rewardedAds = HashMap<String, GuruPangleRewardedAd>()

        // Only the context passed on the first call is kept; later calls return the existing
        // instance and ignore their argument.
        fun obtain(applicationContext: Context): GuruPangleAdsSdk {
            return instance ?: synchronized(this) {
                instance ?: GuruPangleAdsSdk(applicationContext).also { instance = it }
            }
        }
    }

    override val adPlatform: AdPlatform = AdPlatform.pangle

    private fun logDebug(message: String) {
        Logger.d("PangleAdsSdk", message)
    }

    private fun logError(message: String, error: Throwable? = null) {
        Logger.e("PangleAdsSdk", message, error)
    }

    private fun logWarn(message: String) {
        Logger.w("PangleAdsSdk", message)
    }

    override fun initialize(adsProfile: AdsProfile, onCompleted: (GuruAdsSdk, Boolean) -> Unit) {
        if (!initialized.compareAndSet(false, true)) {
            logWarn("call already initialized! ignore!")
            return
        }
        val appId = adsProfile.pangleAppId
        if (appId.isNullOrBlank()) {
            logWarn("pangleAppId isNullOrBlank")
            // Unlike the Pangle outcomes below, this failure is reported synchronously on the
            // caller's thread.
            onCompleted(this@GuruPangleAdsSdk, false)
            return
        }

        val config = PAGMConfig.Builder()
            .appId(appId)
            .debugLog(adsProfile.debugMode)
            .build()

        logDebug("Pangle mediation start initializing")

        PAGMSdk.init(applicationContext, config, object : PAGMSdk.PAGMInitCallback {
            override fun success(pagmInitSuccessModel: PAGMInitSuccessModel) {
                logDebug("Pangle mediation initialization success")
                handler.post { onCompleted(this@GuruPangleAdsSdk, true) }
            }

            override fun fail(pagErrorModel: PAGErrorModel) {
                logError("Pangle mediation initialization failed: ${pagErrorModel.errorMessage}")
                handler.post { onCompleted(this@GuruPangleAdsSdk, false) }
            }
        })
    }

    override fun obtainBannerAd(activity: Activity, adConfig: AdConfig): GuruBannerAd? = null

    override fun obtainInterstitialAd(adConfig: AdConfig): GuruInterstitialAd {
        // Two configs whose cacheKey are both "x" receive the same GuruPangleInterstitialAd; only
        // the first config is used to build it.
        return interstitialAds.getOrPut(adConfig.cacheKey) {
            GuruPangleInterstitialAd(adConfig)
        }
    }

    override fun obtainMRecAd(activity: Activity, adConfig: AdConfig): GuruMRecAd? = null

    override fun obtainRewardedAd(adConfig: AdConfig): GuruRewardedAd {
        return rewardedAds.getOrPut(adConfig.cacheKey) {
            GuruPangleRewardedAd(adConfig)
        }
    }

    override fun processCrossAction(action: AdsCrossAction): Boolean {
        // Returning false tells the caller this platform did not handle the action.
        return false
    }
}
