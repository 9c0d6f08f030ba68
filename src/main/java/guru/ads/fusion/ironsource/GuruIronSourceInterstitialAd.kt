/*
 * Wraps a LevelPlay interstitial for the fusion ad engine. load creates a new
 * LevelPlayInterstitialAd for the configured ad unit, makes this object both its listener and its
 * impression-data listener, and starts loading. show presents the stored ad only when the SDK
 * reports it ready, and destroy detaches both listeners and drops the ad. LevelPlay callbacks go
 * to the base class hooks, each wrapping the SDK info in an IronSourceFusionAd tagged as an
 * interstitial, and impression data becomes an adRevenuePaid report. show can return true only
 * after load has run.
 */
package guru.ads.fusion.ironsource

import android.app.Activity
import android.content.Context

import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.catching

class GuruIronSourceInterstitialAd(
    private val context: Context,
    private val adConfig: AdConfig,
    private val impressionDataListenerRegistrar: GuruIronSourceImpressionDataListenerRegistrar
) :
    GuruInterstitialAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.ironSource),
    LevelPlayInterstitialAdListener, ImpressionDataListener {

    private var interstitialAd: LevelPlayInterstitialAd? = null
    private var isAdLoaded = false

    override fun load(request: FullscreenAdLoadRequest?): Boolean = catching({
        logDebug("Loading interstitial ad for ${adConfig.adUnitId}")

        val interstitialAd = LevelPlayInterstitialAd(adConfig.adUnitId)
        interstitialAd.setListener(this)

        // Clears any registration left by an earlier load before registering this object under the
        // new ad's unit id.
        impressionDataListenerRegistrar.unregisterImpressionDataListener(this)
        impressionDataListenerRegistrar.registerImpressionDataListener(
            interstitialAd.getAdUnitId(),
            this
        )
        interstitialAd.loadAd()
        // The field is set only after loadAd returns, so if building or loading throws, the
        // previously stored ad is kept.
        this.interstitialAd = interstitialAd

        true
    }, {
        logError("load ULP Interstitial ad failed", it)
    })

    override fun show(activity: Activity, request: InterstitialShowRequest?): Boolean = catching({
        var shown = false
        val interstitialAd = this.interstitialAd
        // With no ad (load never ran) or an ad that is not ready, shown stays false and show
        // returns false without calling the SDK. The placement is null when no request is given.
        if (interstitialAd?.isAdReady == true) {
            interstitialAd.showAd(activity, request?.placement)
            shown = true
        }
        logDebug("show result: $shown")
        shown
    }, {
        logError("load ULP Interstitial ad failed", it)
    })

    override fun destroy(): Boolean = catching({
        interstitialAd?.setListener(null)
        impressionDataListenerRegistrar.unregisterImpressionDataListener(this)
        interstitialAd = null
        isAdLoaded = false
        true
    }, { e: Throwable ->
        logError("load ULP Interstitial ad failed", e)
    })

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        adClicked(IronSourceFusionAd(engineId, AdType.interstitial, adInfo))
    }

    /**
     * The SDK's close event is reported to the base class as the ad being hidden.
     */
    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        adHidden(IronSourceFusionAd(engineId, AdType.interstitial, adInfo))
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        logError("onAdDisplayFailed, code=${error.errorCode}, message=${error.errorMessage}")
        adDisplayFailed(
            IronSourceFusionAd(engineId, AdType.interstitial, adInfo),
            IronSourceFusionError(error)
        )
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        adDisplayed(IronSourceFusionAd(engineId, AdType.interstitial, adInfo))
    }

    /**
     * Uses the error's own ad unit id, falling back to an empty string when the SDK gives none.
     */
    override fun onAdLoadFailed(error: LevelPlayAdError) {
        logError("onAdLoadFailed, code=${error.errorCode}, message=${error.errorMessage}")
        adLoadFailed(
            LoadFailedInfo(
                engineId,
                AdPlatform.ironSource,
                AdType.interstitial,
                error.adUnitId ?: "",
                IronSourceFusionError(error)
            )
        )
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        isAdLoaded = true
        adLoaded(IronSourceFusionAd(engineId, AdType.interstitial, adInfo))
    }

    override fun onImpressionSuccess(data: ImpressionData?) {
        logInfo("onImpressionSuccess ${data?.mediationAdUnitId}")
        // Impressions with no data are logged and dropped without a revenue report.
        if (data == null) return
        adRevenuePaid(IronSourceImpressedFusionAd(engineId, adType, data))
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        super<LevelPlayInterstitialAdListener>.onAdInfoChanged(adInfo)
    }
}
