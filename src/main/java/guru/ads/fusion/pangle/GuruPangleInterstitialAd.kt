/*
 * Adapts a Pangle interstitial ad to the fusion interstitial contract. load asks the Pangle SDK
 * for an ad, show displays the loaded ad, and SDK callbacks become the adLoaded, adLoadFailed,
 * adDisplayed, adClicked, adRevenuePaid, adDisplayFailed and adHidden events. A single mutable
 * State holds the loaded ad, its latest revenue info and its last show request. A session counter
 * ties every callback to the load that created it. Each load, failed load, dismissal, show failure
 * and destroy advances the counter, so callbacks captured by an earlier session find a mismatch
 * and only log.
 */
package guru.ads.fusion.pangle

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadCallback
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.ShowAdRequestError
import guru.ads.fusion.utils.catching

/**
 * Takes its engine id and ad unit id from the supplied config, which it keeps to build
 * load-failure info and fusion ads.
 */
class GuruPangleInterstitialAd(
    private val adConfig: AdConfig,
) : GuruInterstitialAd(
    engineId = adConfig.engineId,
    adUnitId = adConfig.adUnitId,
    adPlatform = AdPlatform.pangle,
) {
    /**
     * Holds the loaded ad for the current session. It is null before a load completes and after
     * dismissal, show failure, failed load or destroy, and while it is null show returns false.
     */
    private var state: State? = null

    // Bumped on every load, close and destroy so callbacks from older sessions are ignored.
    private var activeSessionId: Long = 0L

    /**
     * Starts a new session and returns true once the SDK request has been issued; the outcome
     * arrives later through adLoaded or adLoadFailed. Any ad from the previous session is detached
     * and dropped first.
     */
    override fun load(request: FullscreenAdLoadRequest?): Boolean {
        return catching(
            block = {
                logDebug("Loading Pangle interstitial ad for ${adConfig.adUnitId}")
                val loadSessionId = startNewSession()
                PAGInterstitialAd.loadAd(
                    adConfig.adUnitId,
                    PAGInterstitialRequest(),
                    object : PAGInterstitialAdLoadCallback {
                        override fun onError(pagErrorModel: PAGErrorModel) {
                            // A newer load or destroy may have advanced the counter. For example,
                            // loads take ids 1 then 2, and the first request fails afterwards
                            // carrying id 1, so it must not report against the newer request.
                            if (!isCurrentSession(loadSessionId)) {
                                logDebug("Ignoring stale Pangle interstitial load failure")
                                return
                            }

                            logError(
                                "onAdFailedToLoad: code=${pagErrorModel.errorCode}, " +
                                    "message=${pagErrorModel.errorMessage}",
                            )
                            adLoadFailed(
                                LoadFailedInfo(
                                    engineId = engineId,
                                    adPlatform = AdPlatform.pangle,
                                    adType = AdType.interstitial,
                                    adUnitId = adConfig.adUnitId,
                                    error = PangleFusionError(pagErrorModel.errorCode, pagErrorModel.errorMessage),
                                ),
                            )
                            // Advancing the counter after reporting means any further callback
                            // carrying this id is ignored.
                            closeSession(loadSessionId)
                        }

                        override fun onAdLoaded(ad: PAGInterstitialAd) {
                            if (!isCurrentSession(loadSessionId)) {
                                logDebug("Ignoring stale Pangle interstitial ad loaded callback")
                                // The stale ad is discarded without being stored, and its
                                // interaction callback is set to null.
                                ad.setAdInteractionCallback(null)
                                return
                            }

                            logDebug("Pangle interstitial ad loaded successfully")
                            val newState = State(
                                sessionId = loadSessionId,
                                ad = ad,
                            )
                            // State is stored before the callback is attached and before adLoaded
                            // is reported, so show and currentState already see the ad when
                            // listeners hear of it.
                            state = newState
                            // Seeds revenue with the win eCPM the SDK reports at load;
                            // onAdReturnRevenue later replaces it.
                            newState.revenueInfo = ad.pagRevenueInfo?.winEcpm
                            newState.ad.setAdInteractionCallback(object : PAGInterstitialAdInteractionCallback() {
                                override fun onAdClicked() {
                                    // Each interaction callback re-checks the counter and the
                                    // stored state's session id, so a callback from an ad that was
                                    // cleared or replaced returns early.
                                    val updatedState = currentState(loadSessionId)
                                    if (updatedState == null) {
                                        logDebug("Ignoring stale Pangle interstitial ad clicked callback")
                                        return
                                    }

                                    logDebug("Pangle interstitial ad was clicked")
                                    adClicked(currentFusionAd(updatedState))
                                }

                                override fun onAdDismissed() {
                                    val updatedState = currentState(loadSessionId)
                                    if (updatedState == null) {
                                        logDebug("Ignoring stale Pangle interstitial ad dismissed callback")
                                        return
                                    }

                                    logDebug("Pangle interstitial ad dismissed")
                                    adHidden(currentFusionAd(updatedState))
                                    // Clearing after adHidden advances the counter, so show
                                    // returns false until the next load and late callbacks for
                                    // this ad are ignored.
                                    clearState(updatedState)
                                }

                                override fun onAdReturnRevenue(pagAdEcpmInfo: PAGAdEcpmInfo) {
                                    val updatedState = currentState(loadSessionId)
                                    if (updatedState == null) {
                                        logDebug("Ignoring stale Pangle interstitial ad revenue callback")
                                        return
                                    }

                                    logDebug("Pangle interstitial ad revenue returned")
                                    // Replaces the load-time value so this event and later fusion
                                    // ads carry the reported revenue.
                                    updatedState.revenueInfo = pagAdEcpmInfo
                                    adRevenuePaid(currentFusionAd(updatedState))
                                }

                                override fun onAdShowFailed(pagErrorModel: PAGErrorModel) {
                                    val updatedState = currentState(loadSessionId)
                                    if (updatedState == null) {
                                        logDebug("Ignoring stale Pangle interstitial ad show failed callback")
                                        return
                                    }

                                    logError(
                                        "Pangle interstitial ad show failed: code=${pagErrorModel.errorCode}, " +
                                            "message=${pagErrorModel.errorMessage}",
                                    )
                                    adDisplayFailed(
                                        ad = currentFusionAd(updatedState),
                                        error = PangleFusionError(pagErrorModel.errorCode, pagErrorModel.errorMessage),
                                    )
                                    // Ends the session like a dismissal, so the failed ad cannot
                                    // be shown again.
                                    clearState(updatedState)
                                }

                                override fun onAdShowed() {
                                    val updatedState = currentState(loadSessionId)
                                    if (updatedState == null) {
                                        logDebug("Ignoring stale Pangle interstitial ad showed callback")
                                        return
                                    }

                                    logDebug("Pangle interstitial ad recorded an impression")
                                    adDisplayed(currentFusionAd(updatedState))
                                }
                            })

                            // Reported only after the interaction callback is in place.
                            adLoaded(currentFusionAd(newState))
                        }
                    },
                )
                true
            },
            catch = { error ->
                logError("load Pangle interstitial ad failed", error)
            },
        )
    }

    /**
     * Returns true as soon as the SDK show call is made; display, failure and dismissal are
     * reported through the interaction callbacks. Returns false when no ad is stored for the
     * current session.
     */
    override fun show(activity: Activity, request: InterstitialShowRequest?): Boolean {
        return catching(
            block = {
                state?.let { currentState ->
                    currentState.lastShowRequest = request
                    logDebug("Showing Pangle interstitial ad")
                    currentState.ad.show(activity)
                    true
                } ?: run {
                    logWarn("Pangle interstitial ad not ready to show")
                    false
                }
            },
            catch = { error ->
                handleShowFailure(error)
            },
        )
    }

    /**
     * Detaches the callback, drops the ad and advances the counter so that pending load or
     * interaction callbacks are ignored; a new load can follow.
     */
    override fun destroy(): Boolean {
        state?.clearListeners()
        state = null
        activeSessionId += 1
        return true
    }

    /**
     * Same teardown as destroy, but it returns the new id that the load callbacks capture. With
     * the counter at 2, this returns 3.
     */
    private fun startNewSession(): Long {
        state?.clearListeners()
        state = null
        activeSessionId += 1
        return activeSessionId
    }

    /**
     * Returns the stored state only when the counter still equals the caller's id and the state
     * was created by that same session; otherwise it returns null, which the callbacks treat as
     * stale.
     */
    private fun currentState(loadSessionId: Long): State? {
        return state?.takeIf {
            activeSessionId == loadSessionId && it.sessionId == loadSessionId
        }
    }

    private fun isCurrentSession(loadSessionId: Long): Boolean {
        return activeSessionId == loadSessionId
    }

    /**
     * Only the session that is still current may tear down, so an older id leaves a newer
     * session's state untouched.
     */
    private fun closeSession(loadSessionId: Long) {
        if (activeSessionId == loadSessionId) {
            state?.clearListeners()
            state = null
            activeSessionId += 1
        }
    }

    /**
     * Always detaches the given state's callback, but drops it and advances the counter only if it
     * is still the stored instance, compared by identity.
     */
    private fun clearState(updatedState: State) {
        updatedState.clearListeners()
        if (state === updatedState) {
            state = null
            activeSessionId += 1
        }
    }

    /**
     * Reports a display failure only when an ad is stored, with a fixed message when the exception
     * has none, and then clears that state.
     */
    private fun handleShowFailure(error: Throwable) {
        logError("Pangle interstitial ad failed to show", error)
        state?.let { currentState ->
            adDisplayFailed(
                ad = currentFusionAd(currentState),
                error = ShowAdRequestError(
                    info = error.message ?: "Show Pangle interstitial failed",
                    cause = error,
                ),
            )
        }
        state?.let(::clearState)
    }

    /**
     * Builds a fresh snapshot on each call, so revenue and placement reflect the state at the
     * moment of the event.
     */
    private fun currentFusionAd(state: State): PangleFusionAd {
        return PangleFusionAd(
            engineId = engineId,
            adType = AdType.interstitial,
            adUnitId = adConfig.adUnitId,
            originAd = state.ad,
            revenueInfo = state.revenueInfo,
            placementValue = state.placement,
        )
    }

    /**
     * Placement is derived from the last show request, so it is null until show has been called
     * for this ad.
     */
    private data class State(
        val sessionId: Long,
        val ad: PAGInterstitialAd,
        var revenueInfo: PAGAdEcpmInfo? = null,
        var lastShowRequest: InterstitialShowRequest? = null,
    ) {
        val placement: String?
            get() = lastShowRequest?.placement

        fun clearListeners() {
            ad.setAdInteractionCallback(null)
        }
    }
}
