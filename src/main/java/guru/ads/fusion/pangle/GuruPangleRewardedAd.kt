/*
 * Adapts a Pangle rewarded ad to the fusion rewarded-ad base class. load asks the Pangle SDK for
 * an ad and stores it in State together with the session id it was requested under. SDK callbacks
 * are then forwarded to the base class's adLoaded, adDisplayed, adClicked, adUserRewarded,
 * adHidden and adRevenuePaid reporting. Each new load, each dismissal and each destroy bumps
 * activeSessionId, so callbacks captured under an earlier id are dropped. show needs a prior
 * successful onAdLoaded and records the show request so later reports carry its placement.
 */
package guru.ads.fusion.pangle

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadCallback
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.ShowAdRequestError
import guru.ads.fusion.utils.catching

class GuruPangleRewardedAd(
    private val adConfig: AdConfig,
) : GuruRewardedAd(
    engineId = adConfig.engineId,
    adUnitId = adConfig.adUnitId,
    adPlatform = AdPlatform.pangle,
) {

    /**
     * Holds one loaded ad with the session id it was loaded under; revenueInfo and lastShowRequest
     * are mutable because revenue callbacks and show fill them in after loading.
     */
    private data class State(
        val sessionId: Long,
        val ad: PAGRewardedAd,
        var revenueInfo: PAGAdEcpmInfo? = null,
        var lastShowRequest: RewardedShowRequest? = null,
    ) {
        /**
         * Null until show is called with a request that carries a placement, so the load report
         * has no placement.
         */
        val placement: String?
            get() = lastShowRequest?.placement

        /**
         * Detaches the interaction callback so a discarded ad can no longer reach this object's
         * reporting methods.
         */
        fun clearListeners() {
            ad.setAdInteractionCallback(null)
        }
    }

    /**
     * Non-null only from a successful onAdLoaded until the next dismissal, failed show, new load
     * or destroy; show checks it to decide whether an ad is ready.
     */
    private var state: State? = null

    // Bumped on every load/clear so callbacks from an older session are ignored.
    private var activeSessionId = 0L

    /**
     * Detaches and drops any previous ad before bumping the id, so the old ad cannot report
     * against the new load; e.g. id 2 becomes 3, and callbacks captured with 2 are then ignored.
     */
    private fun startNewSession(): Long {
        state?.clearListeners()
        state = null
        activeSessionId += 1
        return activeSessionId
    }

    /**
     * Used by load callbacks, which run before any State exists for their session, so only the
     * counter can be compared.
     */
    private fun isCurrentSession(sessionId: Long): Boolean {
        return activeSessionId == sessionId
    }

    /**
     * Both checks are needed: the counter catches newer loads or clears, and the State's own id
     * rejects a State from another session; either mismatch returns null.
     */
    private fun currentState(sessionId: Long): State? {
        val currentState = state ?: return null
        return currentState.takeIf {
            activeSessionId == sessionId && it.sessionId == sessionId
        }
    }

    /**
     * Does nothing if a newer load has already taken over, so a late failure cannot wipe the newer
     * session's state or bump its id.
     */
    private fun closeSession(sessionId: Long) {
        if (activeSessionId != sessionId) return
        state?.clearListeners()
        state = null
        activeSessionId += 1
    }

    /**
     * Always detaches the given state's listener, but drops it and bumps the id only if it is
     * still the held state, so clearing an outdated state leaves a newer one intact.
     */
    private fun clearState(state: State) {
        state.clearListeners()
        if (this.state === state) {
            this.state = null
            activeSessionId += 1
        }
    }

    /**
     * Builds a fresh snapshot on each call, so every report reflects the current revenue and
     * placement rather than the values at load time.
     */
    private fun currentFusionAd(state: State) = PangleFusionAd(
        engineId = engineId,
        adType = AdType.rewarded,
        adUnitId = adConfig.adUnitId,
        originAd = state.ad,
        revenueInfo = state.revenueInfo,
        placementValue = state.placement,
    )

    /**
     * Bumps the id even when no state is held, so a load still pending from before destroy is
     * ignored when it completes.
     */
    override fun destroy(): Boolean {
        state?.clearListeners()
        state = null
        activeSessionId += 1
        return true
    }

    /**
     * The true result only means the SDK request was issued; the load outcome arrives later
     * through the callback.
     */
    override fun load(request: FullscreenAdLoadRequest?): Boolean {
        return catching({
            logDebug("Loading Pangle rewarded ad for ${adConfig.adUnitId}")
            // Every callback below captures this id, and comparing it later is what makes results
            // from superseded loads harmless.
            val loadSessionId = startNewSession()
            PAGRewardedAd.loadAd(
                adConfig.adUnitId,
                PAGRewardedRequest(),
                object : PAGRewardedAdLoadCallback {
                    override fun onError(error: PAGErrorModel) {
                        if (!isCurrentSession(loadSessionId)) {
                            logDebug("Ignoring stale Pangle rewarded load failure")
                            return
                        }
                        logError("onAdFailedToLoad: code=${error.errorCode}, message=${error.errorMessage}")
                        adLoadFailed(
                            LoadFailedInfo(
                                engineId,
                                AdPlatform.pangle,
                                adType = AdType.rewarded,
                                adUnitId = adConfig.adUnitId,
                                error = PangleFusionError(error.errorCode, error.errorMessage),
                            )
                        )
                        // Runs after the failure is reported and leaves state null, so show
                        // reports not ready until another load succeeds.
                        closeSession(loadSessionId)
                    }

                    override fun onAdLoaded(ad: PAGRewardedAd) {
                        // A newer load or destroy happened in the meantime, so this ad is
                        // discarded without being reported.
                        if (!isCurrentSession(loadSessionId)) {
                            logDebug("Ignoring stale Pangle rewarded ad loaded callback")
                            ad.setAdInteractionCallback(null)
                            return
                        }
                        logDebug("Pangle rewarded ad loaded successfully")
                        val newState = State(sessionId = loadSessionId, ad = ad)
                        state = newState
                        // Seeds revenue with the win eCPM known at load, so adLoaded carries a
                        // revenue before any onAdReturnRevenue; a null value makes revenue report
                        // 0.0.
                        newState.revenueInfo = ad.pagRevenueInfo?.winEcpm
                        newState.ad.setAdInteractionCallback(object : PAGRewardedAdInteractionCallback() {
                            override fun onAdShowed() {
                                // Interaction callbacks use currentState instead of
                                // isCurrentSession because they need the State itself and must
                                // also stop once it was cleared after dismissal.
                                val current = currentState(loadSessionId)
                                if (current == null) {
                                    logDebug("Ignoring stale Pangle rewarded ad showed callback")
                                    return
                                }
                                logDebug("Pangle rewarded ad recorded an impression")
                                adDisplayed(currentFusionAd(current))
                            }

                            override fun onAdClicked() {
                                val current = currentState(loadSessionId)
                                if (current == null) {
                                    logDebug("Ignoring stale Pangle rewarded ad clicked callback")
                                    return
                                }
                                logDebug("Pangle rewarded ad was clicked")
                                adClicked(currentFusionAd(current))
                            }

                            override fun onUserEarnedReward(rewardItem: PAGRewardItem) {
                                val current = currentState(loadSessionId)
                                if (current == null) {
                                    logDebug("Ignoring stale Pangle rewarded user earned callback")
                                    return
                                }
                                logDebug("Pangle rewarded user earned reward")
                                adUserRewarded(currentFusionAd(current), PangleFusionReward(rewardItem))
                            }

                            // The failure is only logged; nothing is reported to the base class.
                            override fun onUserEarnedRewardFail(pagErrorModel: PAGErrorModel) {
                                if (currentState(loadSessionId) == null) {
                                    logDebug("Ignoring stale Pangle rewarded user earned fail callback")
                                    return
                                }
                                logWarn("Pangle reward callback failed: code=${pagErrorModel.errorCode}, message=${pagErrorModel.errorMessage}")
                            }

                            override fun onAdDismissed() {
                                val current = currentState(loadSessionId)
                                if (current == null) {
                                    logDebug("Ignoring stale Pangle rewarded ad dismissed callback")
                                    return
                                }
                                logDebug("Pangle rewarded ad dismissed")
                                adHidden(currentFusionAd(current))
                                // Clearing after adHidden means this ad cannot be shown twice, so
                                // a new load is required.
                                clearState(current)
                            }

                            override fun onAdReturnRevenue(pagAdEcpmInfo: PAGAdEcpmInfo) {
                                val current = currentState(loadSessionId)
                                if (current == null) {
                                    logDebug("Ignoring stale Pangle rewarded ad revenue callback")
                                    return
                                }
                                logDebug("Pangle rewarded ad revenue returned")
                                // Replaces the load-time eCPM, so this report and later ones use
                                // the returned revenue.
                                current.revenueInfo = pagAdEcpmInfo
                                adRevenuePaid(currentFusionAd(current))
                            }
                        })
                        // Reported only after state is set and the callback is attached, so a show
                        // triggered from the loaded report finds a ready ad.
                        adLoaded(currentFusionAd(newState))
                    }
                },
            )
            true
        }, {
            logError("load Pangle rewarded ad failed", it)
        })
    }

    override fun show(
        activity: Activity,
        request: RewardedShowRequest?,
    ): Boolean {
        return catching({
            val current = state
            if (current == null) {
                logWarn("Pangle rewarded ad not ready to show")
                return@catching false
            }
            // Stored before showing so that display, click, reward and revenue reports carry this
            // placement; a null request clears the earlier placement.
            current.lastShowRequest = request
            logDebug("Showing Pangle rewarded ad")
            current.ad.show(activity)
            true
        }, {
            logError("Pangle rewarded ad failed to show", it)
            // Reached when the show block throws: the failure is reported for the held ad, if
            // there is one, and the ad is then dropped so it is not shown again.
            state?.let { current ->
                adDisplayFailed(
                    currentFusionAd(current),
                    ShowAdRequestError(message = it.message ?: "Show Pangle rewarded ad failed", cause = it),
                )
            }
            state?.let { clearState(it) }
        })
    }
}
