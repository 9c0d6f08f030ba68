/*
 * Loads and shows one AdMob rewarded ad for a single ad unit, and reports each lifecycle event to
 * the GuruRewardedAd base through calls such as adLoaded, adDisplayed, adUserRewarded and
 * adHidden. load() builds a request that can carry a floor custom-targeting value. On success it
 * wraps the ad and its floor-targeting result in a State, which becomes the current state. show()
 * runs only while a state is held, and it stores the show request on that state. The fullscreen,
 * paid and reward callbacks read placement and revenue from the State captured at load or show
 * time, not from the current one.
 */
package guru.ads.fusion.admob

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.catching

internal class GuruAdMobRewardedAd (
    private val applicationContext: Context,
    internal val adConfig: AdConfig
) : GuruRewardedAd (adConfig.engineId, adConfig.adUnitId, AdPlatform.adMob) {
    /**
     * Derived once per instance from adConfig; load() passes it to AdMobFloorTargeting.evaluate
     * and logs its strictFloorTargeting flag.
     */
    internal val floorTargetingConfig = AdMobFloorTargetingConfig.from(adConfig)

    /**
     * One State per loaded ad, created only in onAdLoaded; lastShowRequest stays null until show()
     * sets it.
     */
    private data class State(
        val ad: RewardedAd,
        val revenueOverride: Double?,
        val mediationGroupName: String?,
        var lastShowRequest: RewardedShowRequest? = null
    ) {
        // Null until show() stores a request, and also when show() was given a null request.
        val placement: String?
            get() = lastShowRequest?.placement

        // Detaches the fullscreen and paid listeners so a finished ad stops reporting; the reward
        // callback passed to show() is not touched here.
        fun clearListeners() {
            ad.fullScreenContentCallback = null
            ad.onPaidEventListener = null
        }
    }

    /**
     * Null means nothing is ready to show; each successful load replaces it, even while an earlier
     * ad is still on screen.
     */
    private var state: State? = null

    private val rewardedAd: RewardedAd?
        get() = state?.ad

    /**
     * State.ad is non-null, so this is true exactly when rewardedAd is non-null.
     */
    private val isAdLoaded: Boolean
        get() = state != null

    /**
     * A null result is logged as skipped, a matched one at debug level, and any other result at
     * warn level with its miss reason.
     */
    private fun logFloorTargetingOutcome(result: AdMobFloorTargetingResult?) {
        when {
            result == null -> logDebug("AdMob rewarded floor targeting skipped")
            result.matched -> {
                logDebug(
                    "AdMob rewarded floor targeting matched mediationGroup=${result.mediationGroupName} revenue=${result.revenueOverride}"
                )
            }
            else -> {
                logWarn(
                    "AdMob rewarded floor targeting downgraded mediationGroup=${result.mediationGroupName} reason=${result.missReason} revenue=${result.revenueOverride}"
                )
            }
        }
    }

    /**
     * Clears listeners only on the current state, so an ad that a later load already replaced
     * keeps its own listeners; always returns true.
     */
    override fun destroy(): Boolean {
        state?.clearListeners()
        state = null
        return true
    }

    /**
     * Returning true means the load was requested, not that an ad arrived; the outcome comes later
     * through adLoaded or adLoadFailed.
     */
    override fun load(request: FullscreenAdLoadRequest?): Boolean = catching({
        logInfo("Loading rewarded ad")
        logDebug("Loading rewarded ad for ${adConfig.adUnitId}")
        val builder = AdRequest.Builder()
        // Floor targeting is added only when both the request and its requiredFloorPrice are
        // non-null; the price is formatted by formatFloorEcpm and sent under the key "floor".
        request?.requiredFloorPrice?.toDouble()?.let { floorPrice ->
            val formattedFloorPrice = AdMobFloorTargeting.formatFloorEcpm(floorPrice)
            builder.addCustomTargeting("floor", formattedFloorPrice)
            logDebug(
                "AdMob rewarded floor targeting enabled floor=$formattedFloorPrice strict=${floorTargetingConfig.strictFloorTargeting}"
            )
        }
        val adRequest = builder.build()

        RewardedAd.load(
            applicationContext,
            adConfig.adUnitId,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    logInfo("onAdLoaded")
                    // Checks the requested floor against the mediation group name read from the
                    // response extras, using the instance's floor config.
                    val result = AdMobFloorTargeting.evaluate(
                        request?.requiredFloorPrice,
                        AdMobFloorTargeting.mediationGroupNameFrom(
                            ad.responseInfo?.responseExtras
                        ),
                        floorTargetingConfig
                    )
                    logFloorTargetingOutcome(result)
                    // The callbacks below report through this ad's own state, not whatever state
                    // holds when they fire, so an ad still on screen when a later load answers
                    // keeps its data and leaves the newer ad in place.
                    val loaded = State(
                        ad = ad,
                        revenueOverride = result?.revenueOverride,
                        mediationGroupName = result?.mediationGroupName
                    )
                    // The state is assigned before the listeners are attached because rewardedAd
                    // reads it, so the next lines attach the listeners to this ad.
                    state = loaded

                    rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            logDebug("Rewarded ad dismissed fullscreen content")
                            // The placement is read when the ad is dismissed, so it reflects the
                            // request that show() stored on this ad's State.
                            adHidden(AdMobFusionAd(engineId, AdType.rewarded, adConfig.adUnitId, ad.responseInfo, null, loaded.placement, loaded.revenueOverride))
                            loaded.clearListeners()
                            // The identity check clears state only if no later load replaced it; a
                            // data-class == would also match a different State with equal fields.
                            if (state === loaded) state = null
                        }

                        override fun onAdFailedToShowFullScreenContent(error: AdError) {
                            logError("Rewarded ad failed to show: ${error.message}")
                            adDisplayFailed(AdMobFusionAd(engineId, AdType.rewarded, adConfig.adUnitId, ad.responseInfo, null, loaded.placement, loaded.revenueOverride), AdMobFusionError(error))
                            loaded.clearListeners()
                            if (state === loaded) state = null
                        }

                        override fun onAdShowedFullScreenContent() {
                            logDebug("Rewarded ad showed fullscreen content")
                        }

                        override fun onAdImpression() {
                            logDebug("Rewarded ad recorded an impression")
                            // Display is reported on the impression, not on
                            // onAdShowedFullScreenContent.
                            adDisplayed(AdMobFusionAd(engineId, AdType.rewarded, adConfig.adUnitId, ad.responseInfo, null, loaded.placement, loaded.revenueOverride))
                        }

                        override fun onAdClicked() {
                            logDebug("Rewarded ad was clicked")
                            adClicked(AdMobFusionAd(engineId, AdType.rewarded, adConfig.adUnitId, ad.responseInfo, null, loaded.placement, loaded.revenueOverride))
                        }
                    }

                    // Paid events go through AdMobFusionAd.paid with the AdValue, and no
                    // revenueOverride is passed.
                    rewardedAd?.setOnPaidEventListener { adValue: AdValue ->
                        logDebug("Rewarded ad paid event: ${adValue.valueMicros}")
                        adRevenuePaid(
                            AdMobFusionAd.paid(
                                engineId,
                                AdType.rewarded,
                                adConfig.adUnitId,
                                ad.responseInfo,
                                adValue,
                                loaded.placement
                            )
                        )
                    }

                    // Called last, after both listeners are attached, and with no placement
                    // because nothing has been shown yet.
                    adLoaded(AdMobFusionAd(engineId, AdType.rewarded, adConfig.adUnitId, rewardedAd?.responseInfo, null, revenueOverride = state?.revenueOverride))
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    logError("onAdFailedToLoad: code=${loadAdError.code}, message=${loadAdError.message}")
                    adLoadFailed(LoadFailedInfo(engineId, AdPlatform.adMob, AdType.rewarded, adConfig.adUnitId, AdMobFusionError(loadAdError)))
                    // Any earlier loaded ad is dropped as well, so show() reports not ready. An ad on
                    // screen keeps its callbacks, so its paid, reward and hidden events still arrive.
                    state = null
                }
            }
        )

        true
    }, {
        logError("load Admob Rewarded ad failed", it)
    })

    override fun show(activity: Activity, request: RewardedShowRequest?): Boolean = catching({
        // Both checks test the same condition, since rewardedAd is non-null exactly when state is.
        if (rewardedAd != null && isAdLoaded) {
            logDebug("Showing rewarded ad")
            // Stored before show() so that the impression, click, paid, reward, hide and failure
            // callbacks can report this placement; the reward reads the state of the ad shown.
            state?.lastShowRequest = request
            // Captured so that a reward arriving after a newer load still reports the shown ad's
            // response, placement and revenue.
            val shown = state
            rewardedAd?.show(activity) { rewardItem: RewardItem ->
                logDebug("User earned reward: ${rewardItem.amount} ${rewardItem.type}")
                adUserRewarded(
                    AdMobFusionAd(
                        engineId,
                        AdType.rewarded,
                        adConfig.adUnitId,
                        shown?.ad?.responseInfo,
                        null,
                        shown?.placement,
                        shown?.revenueOverride
                    ), AdMobFusionReward(rewardItem)
                )
            }
            // True means show() was called on the ad; success or failure of the display arrives
            // through the fullscreen callbacks.
            true
        } else {
            logWarn("Rewarded ad not ready to show")
            // False after a dismissal, a failed show, a failed load or destroy(), because each of
            // these clears state.
            false
        }
    }, {
        logError("show Admob Rewarded ad failed", it)
    })
}
