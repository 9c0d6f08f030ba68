/*
 * Wraps the Google Mobile Ads interstitial API behind GuruInterstitialAd and forwards its events
 * to the base class's adLoaded, adClicked, adDisplayed, adHidden, adDisplayFailed and
 * adRevenuePaid. load builds an AdRequest, tagging it with a formatted floor price when the
 * request carries one. On success, the ad is stored in a State together with the floor-targeting
 * result. show records its request on that State, and every callback reads the placement from it
 * at the moment the callback fires. A load failure or destroy drops the held State, while
 * dismissal and display failure drop it only if no newer load has replaced it.
 */
package guru.ads.fusion.admob

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.catching

/**
 * applicationContext is used only for InterstitialAd.load; adConfig supplies the engine id, the ad
 * unit id and the floor-targeting settings.
 */
internal class GuruAdMobInterstitialAd(
    private val applicationContext: Context,
    private val adConfig: AdConfig,
) : GuruInterstitialAd(
    engineId = adConfig.engineId,
    adUnitId = adConfig.adUnitId,
    adPlatform = AdPlatform.adMob,
) {

    /**
     * Built once per instance; every load logs its strictFloorTargeting flag and passes it to
     * AdMobFloorTargeting.evaluate.
     */
    private val floorTargetingConfig: AdMobFloorTargetingConfig =
        AdMobFloorTargetingConfig.from(adConfig)

    /**
     * Derived from state, so it is null exactly when no ad is held.
     */
    private val interstitialAd: InterstitialAd?
        get() = state?.ad

    /**
     * Reads the same state as interstitialAd, so the two checks in show always agree.
     */
    private val isAdLoaded: Boolean
        get() = state != null

    /**
     * The single holder of the current ad. A successful load replaces it; load failure, destroy,
     * and the dismissal or show failure of that same ad clear it.
     */
    private var state: State? = null

    /**
     * A null result is logged as skipped. A match is logged at debug level and a miss at warning
     * level with its reason, and both carry the revenue override that State keeps.
     */
    private fun logFloorTargetingOutcome(result: AdMobFloorTargetingResult?) {
        if (result == null) {
            logDebug("AdMob interstitial floor targeting skipped")
            return
        }
        if (result.matched) {
            logDebug(
                "AdMob interstitial floor targeting matched " +
                    "mediationGroup=${result.mediationGroupName} " +
                    "revenue=${result.revenueOverride}"
            )
        } else {
            logWarn(
                "AdMob interstitial floor targeting downgraded " +
                    "mediationGroup=${result.mediationGroupName} " +
                    "reason=${result.missReason} " +
                    "revenue=${result.revenueOverride}"
            )
        }
    }

    /**
     * Detaches both listeners before dropping the ad, so an ad still on screen stops reporting
     * clicks, hidden and paid events. Always returns true.
     */
    override fun destroy(): Boolean {
        state?.clearListeners()
        state = null
        return true
    }

    /**
     * Returns true once the request has been handed to the SDK, not when an ad arrives. The
     * outcome comes later through onAdLoaded or onAdFailedToLoad.
     */
    override fun load(request: FullscreenAdLoadRequest?): Boolean {
        return catching(
            block = {
                logDebug("Loading interstitial ad for ${adConfig.adUnitId}")

                val adRequestBuilder = AdRequest.Builder()
                request?.requiredFloorPrice?.let {
                    // The floor is converted to Double and formatted by formatFloorEcpm, then sent
                    // under the "floor" custom targeting key. With no required floor, the request
                    // carries no such key.
                    val floorString = AdMobFloorTargeting.formatFloorEcpm(it.toDouble())
                    adRequestBuilder.addCustomTargeting("floor", floorString)
                    logDebug(
                        "AdMob interstitial floor targeting enabled " +
                            "floor=$floorString " +
                            "strict=${floorTargetingConfig.strictFloorTargeting}"
                    )
                }
                val adRequest = adRequestBuilder.build()
                InterstitialAd.load(
                    applicationContext,
                    adConfig.adUnitId,
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            logError("onAdFailedToLoad: code=${loadAdError.code}, message=${loadAdError.message}")
                            // Reported before state is cleared, so the failure is sent even when
                            // no earlier ad was held.
                            adLoadFailed(
                                LoadFailedInfo(
                                    engineId = engineId,
                                    adPlatform = AdPlatform.adMob,
                                    adType = AdType.interstitial,
                                    adUnitId = adConfig.adUnitId,
                                    error = AdMobFusionError(loadAdError),
                                )
                            )
                            // A failed load also discards any ad still held from an earlier load,
                            // so the unit is empty after any failure. An ad on screen keeps its
                            // callbacks, so its paid and hidden events still arrive.
                            state = null
                        }

                        override fun onAdLoaded(ad: InterstitialAd) {
                            logDebug("Interstitial ad loaded successfully")
                            // Receives the requested floor, which may be null, and the mediation
                            // group name read from the response extras. If it returns null, the
                            // State holds a null override and a null group name.
                            val floorTargetingResult = AdMobFloorTargeting.evaluate(
                                requestedRevenue = request?.requiredFloorPrice,
                                mediationGroupName = AdMobFloorTargeting.mediationGroupNameFrom(
                                    ad.responseInfo?.responseExtras
                                ),
                                config = floorTargetingConfig,
                            )
                            logFloorTargetingOutcome(floorTargetingResult)
                            // The callbacks report through this ad's own state, not whatever
                            // state holds when they fire, so an ad still on screen when a later
                            // load answers keeps its data and leaves the newer ad in place.
                            val loaded = State(
                                ad = ad,
                                revenueOverride = floorTargetingResult?.revenueOverride,
                                mediationGroupName = floorTargetingResult?.mediationGroupName,
                            )
                            // The previous State is replaced without its listeners being cleared,
                            // which is what lets an older ad on screen keep reporting.
                            state = loaded
                            // Callbacks read the placement when they fire, not when attached, so it
                            // reflects the show request made after loading.
                            interstitialAd?.fullScreenContentCallback = object :
                                FullScreenContentCallback() {
                                // Each event builds a fresh AdMobFusionAd from this ad's
                                // responseInfo and the override fixed at load.
                                override fun onAdClicked() {
                                    logDebug("Interstitial ad was clicked")
                                    adClicked(
                                        AdMobFusionAd(
                                            engineId = engineId,
                                            adType = AdType.interstitial,
                                            adUnitId = adConfig.adUnitId,
                                            adResponseInfo = ad.responseInfo,
                                            null,
                                            placementValue = loaded.placement,
                                            revenueOverride = loaded.revenueOverride
                                        )
                                    )
                                }

                                // Reports hidden first, then detaches both listeners so this ad
                                // sends nothing further.
                                override fun onAdDismissedFullScreenContent() {
                                    logDebug("Interstitial ad dismissed fullscreen content")
                                    adHidden(
                                        AdMobFusionAd(
                                            engineId = engineId,
                                            adType = AdType.interstitial,
                                            adUnitId = adConfig.adUnitId,
                                            adResponseInfo = ad.responseInfo,
                                            null,
                                            placementValue = loaded.placement,
                                            revenueOverride = loaded.revenueOverride
                                        )
                                    )
                                    loaded.clearListeners()
                                    // Identity comparison: if a newer load has replaced state
                                    // while this ad was showing, the newer ad stays ready. Because
                                    // State is a data class, == could treat two equal-field States
                                    // as the same; === avoids that.
                                    if (state === loaded) state = null
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    logError("Interstitial ad failed to show: ${adError.message}")
                                    adDisplayFailed(
                                        ad = AdMobFusionAd(
                                            engineId = engineId,
                                            adType = AdType.interstitial,
                                            adUnitId = adConfig.adUnitId,
                                            adResponseInfo = ad.responseInfo,
                                            null,
                                            placementValue = loaded.placement,
                                            revenueOverride = loaded.revenueOverride
                                        ),
                                        error = AdMobFusionError(adError)
                                    )
                                    // Same rule as dismissal, so a newer ad held in state survives
                                    // this ad's failure.
                                    loaded.clearListeners()
                                    if (state === loaded) state = null
                                }

                                // The impression, not onAdShowedFullScreenContent, is what drives
                                // adDisplayed. The showed callback below only logs.
                                override fun onAdImpression() {
                                    logDebug("Interstitial ad recorded an impression")
                                    adDisplayed(
                                        AdMobFusionAd(
                                            engineId = engineId,
                                            adType = AdType.interstitial,
                                            adUnitId = adConfig.adUnitId,
                                            adResponseInfo = ad.responseInfo,
                                            null,
                                            placementValue = loaded.placement,
                                            revenueOverride = loaded.revenueOverride
                                        )
                                    )
                                }

                                override fun onAdShowedFullScreenContent() {
                                    logDebug("Interstitial ad showed fullscreen content")
                                }
                            }

                            // Uses the AdValue from the SDK through AdMobFusionAd.paid. Unlike the
                            // other events, it passes no revenue override, only the placement read
                            // at the time of payment.
                            interstitialAd?.setOnPaidEventListener { adValue ->
                                logDebug("Interstitial ad paid event: ${adValue.valueMicros}")
                                adRevenuePaid(
                                    AdMobFusionAd.paid(
                                        engineId = engineId,
                                        adType = AdType.interstitial,
                                        adUnitId = adConfig.adUnitId,
                                        adResponseInfo = ad.responseInfo,
                                        adValueInfo = adValue,
                                        placement = loaded.placement,
                                    )
                                )
                            }

                            // Sent after state and both listeners are set, so interstitialAd and
                            // revenueOverride here are this ad's values. No placement is passed,
                            // because no show request exists yet.
                            adLoaded(
                                AdMobFusionAd(
                                    engineId = engineId,
                                    adType = AdType.interstitial,
                                    adUnitId = adConfig.adUnitId,
                                    adResponseInfo = interstitialAd?.responseInfo,
                                    null,
                                    revenueOverride = state?.revenueOverride
                                )
                            )
                        }
                    }
                )

                return@catching true
            },
            catch = {
                logError("load Admob Interstitial ad failed", it)
            })
    }

    /**
     * The request is stored before the readiness check. If no ad is held, it is discarded with
     * nothing to attach to. true only means show was called; display, impression or failure arrive
     * through the callbacks.
     */
    override fun show(activity: Activity, request: InterstitialShowRequest?): Boolean {
        return catching(
            block = {
                state?.lastShowRequest = request

                if (interstitialAd == null || !isAdLoaded) {
                    // Returns false without touching the SDK, so the caller can load again.
                    logWarn("Interstitial ad not ready to show")
                    return@catching false
                }

                logDebug("Showing interstitial ad")
                interstitialAd?.show(activity)
                return@catching true
            },
            catch = {
                logError("show Admob Interstitial ad failed", it)
            })
    }

    /**
     * Holds the ad with the floor-targeting outputs, which are fixed at load, and the show
     * request, which is the only mutable field. Callbacks capture their own instance, so their
     * data never mixes with a later ad's.
     */
    private data class State(
        val ad: InterstitialAd,
        val revenueOverride: Double?,
        val mediationGroupName: String?,
        var lastShowRequest: InterstitialShowRequest? = null,
    ) {
        /**
         * Null until show is called for this ad. A later show replaces the request, so events
         * report the most recent placement.
         */
        val placement: String?
            get() = lastShowRequest?.placement

        /**
         * Setting both listeners to null stops this ad from forwarding any further events. It is
         * called by destroy, by dismissal and by show failure.
         */
        fun clearListeners() {
            ad.fullScreenContentCallback = null
            ad.onPaidEventListener = null
        }
    }
}
