/*
 * Loads and shows MAX interstitial ads, creating a new MaxInterstitialAd on every load and
 * forwarding its callbacks to the base class as interstitial fusion events. load() destroys the
 * previous instance and sets extra parameters: the uid2 token, auto-retry and floor price. It then
 * loads at once, or first requests an Amazon bid when a slot id is configured, the Amazon
 * registration is initialized and no bid has succeeded yet. show() shows only when the current
 * instance reports ready. Load, show and destroy each run inside catching with an error log
 * handler.
 */
package guru.ads.fusion.max

import android.app.Activity
import android.content.Context
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.AdsHelper
import guru.ads.fusion.utils.catching

internal class GuruMaxInterstitialAd(
    private val applicationContext: Context,
    private val adConfig: AdConfig
) : GuruInterstitialAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.MAX), MaxAdListener, MaxAdRevenueListener {

    /**
     * Holds the instance from the latest load, or null after destroy. The Amazon callbacks read
     * this field rather than a local, so they act on whichever instance is current when they fire.
     */
    private var interstitialAd: MaxInterstitialAd? = null
    /**
     * Becomes false only after an Amazon bid succeeds. After a failed bid it stays true, so the
     * next load asks Amazon again.
     */
    private var isFirstLoad = true

    private fun internalLoad(request: FullscreenAdLoadRequest?): Boolean {
        // destroy() detaches the listeners from the old instance before it is destroyed, so its
        // late callbacks are not reported as events of the new one.
        destroy()
        val interstitialAd = MaxInterstitialAd(adConfig.adUnitId, applicationContext)
        this@GuruMaxInterstitialAd.interstitialAd = interstitialAd

        interstitialAd.setListener(this)
        interstitialAd.setRevenueListener(this)

        // The uid2 token is set only when AdsHelper holds one.
        AdsHelper.uid2Token?.let {
            interstitialAd.setExtraParameter("uid2_token", it)
        }

        interstitialAd.setExtraParameter("disable_auto_retries", if (adConfig.requireDisableAutoRetries) "true" else "false")
        (request?.requiredFloorPrice ?: adConfig.requiredDefaultFloorPrice)?.toDouble()?.let {
            interstitialAd.setExtraParameter("jC7Fp", (it * 1000).toString())
        } ?: run {
            interstitialAd.setExtraParameter("jC7Fp", "")
        }

        val adAmazonSlotId = adConfig.adAmazonSlotId

        // On this path the MAX load waits for Amazon's reply. Both outcomes attach the result as a
        // local extra parameter under different keys, then call loadAd on the current instance.
        if (!adAmazonSlotId.isNullOrBlank() && AdRegistration.isInitialized() && isFirstLoad) {
            val dtbAdRequest = DTBAdRequest(applicationContext, DTBAdNetworkInfo(DTBAdNetwork.MAX))
            // Requests a 320 by 480 slot with the configured Amazon slot id.
            dtbAdRequest.setSizes(DTBAdSize(320, 480, adConfig.adAmazonSlotId))
            dtbAdRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    logDebug("Amazon:Oops interstitial ad load has failed: ${adError.message}")
                    this@GuruMaxInterstitialAd.interstitialAd?.setLocalExtraParameter("amazon_ad_error", adError)
                    this@GuruMaxInterstitialAd.interstitialAd?.loadAd()
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    isFirstLoad = false
                    logWarn("Amazon InterstitialAd load success")
                    this@GuruMaxInterstitialAd.interstitialAd?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    this@GuruMaxInterstitialAd.interstitialAd?.loadAd()
                }
            })
        } else {
            logDebug("load interstitial ad ${adConfig.adUnitId}")
            interstitialAd.loadAd()
        }
        // Returns true once a request has started or been handed to Amazon. A MAX failure arrives
        // later through onAdLoadFailed, not through this return value.
        return true
    }

    private fun internalShow(activity: Activity, request: InterstitialShowRequest?): Boolean {
        // Returns false without calling showAd when no instance exists or the current one is not
        // ready. The placement from the request may be null.
        return if (interstitialAd?.isReady == true) {
            interstitialAd?.showAd(request?.placement, activity)
            true
        } else {
            false
        }.also {
            logDebug("show result: $it")
        }
    }

    override fun destroy(): Boolean {
        return catching({
            interstitialAd?.run {
                setListener(null)
                setRevenueListener(null)
                this.destroy()
            }
            interstitialAd = null
            true
        }) {
            logError("destroy MAX interstitial ad failed", it)
        }
    }

    override fun load(request: FullscreenAdLoadRequest?): Boolean {
        logDebug("request Load")
        return catching({
            internalLoad(request)
        }) {
            logError("load MAX interstitial ad error", it)
        }
    }

    /**
     * Every MAX callback below wraps the MaxAd in a MaxFusionAd, tagged with engineId and the
     * interstitial type, before passing it to the base class.
     */
    override fun onAdClicked(ad: MaxAd) {
        adClicked(MaxFusionAd(engineId, AdType.interstitial, ad))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        logError("onAdDisplayFailed, code=${error.code}, message=${error.message}")
        adDisplayFailed(MaxFusionAd(engineId, AdType.interstitial, ad), MaxFusionError(error))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        logDebug("onAdDisplayed, network=${ad.networkName}")
        adDisplayed(MaxFusionAd(engineId, AdType.interstitial, ad))
    }

    override fun onAdHidden(ad: MaxAd) {
        adHidden(MaxFusionAd(engineId, AdType.interstitial, ad))
    }

    /**
     * The adUnitId reported by MAX, not the configured one, goes into LoadFailedInfo, with the
     * MaxError wrapped in MaxFusionError.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        logError("onAdLoadFailed, code=${error.code}, message=${error.message}")
        adLoadFailed(
            LoadFailedInfo(
                engineId,
                AdPlatform.MAX,
                AdType.interstitial,
                adUnitId,
                MaxFusionError(error)
            )
        )
    }

    override fun onAdLoaded(ad: MaxAd) {
        logDebug("onAdLoaded")
        adLoaded(MaxFusionAd(engineId, AdType.interstitial, ad))
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        adRevenuePaid(MaxFusionAd(engineId, AdType.interstitial, ad))
    }

    override fun show(activity: Activity, request: InterstitialShowRequest?): Boolean {
        return catching({
            internalShow(activity, request)
        }) {
            logError("show MAX interstitial ad failed", it)
        }
    }
}
