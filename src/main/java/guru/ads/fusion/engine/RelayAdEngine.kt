/*
 * Base state machine for ad engines, named from the ad type, strategy name and id, and built on
 * the app's main looper. Subclasses move between states through smTransitionTo, write logs tagged
 * with the machine's name and report ad events through the ad* methods. These methods stamp the
 * current callbackContext on the ad at once and post the listener call to the handler, so
 * callbacks arrive later, in the order they were posted.
 */
package guru.ads.fusion.engine

import android.content.Context
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdContext
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.utils.log.Logger
import guru.ads.fusion.utils.state.IState
import guru.ads.fusion.utils.state.StateMachine

/**
 * 所有具體廣告引擎的基礎類別，負責狀態切換、日誌以及將廣告事件回調給 [listener]。
 */
abstract class RelayAdEngine protected constructor(
    protected val applicationContext: Context,
    val id: Int,
    val adType: AdType,
    private val strategyName: String
) : StateMachine(
    "${adType.name}-$strategyName-$id",
    applicationContext.mainLooper
) {

    /**
     * Stamped onto each reported ad; only code in this module can replace it, and later reports
     * pick up the new value.
     */
    var callbackContext: FusionAdContext? = null
        internal set

    /**
     * 此廣告引擎支援的平台列表。
     */
    abstract val supportedAdPlatforms: Set<AdPlatform>

    /**
     * SDK 外部透過 [listener] 來監聽廣告事件。
     * 只可以 [handler] post 進 `main looper` 呼叫 listener 相關的 runnable
     */
    var listener: FusionAdListener? = null

    /**
     * Uses the two-argument transition only for non-null data, so passing null takes the plain
     * transition.
     */
    internal fun smTransitionTo(
        state: IState,
        data: Any? = null
    ) {
        if (data != null) {
            transitionTo(state, data)
        } else {
            transitionTo(state)
        }
    }

    internal fun logDebug(message: String) {
        Logger.d(name, message)
    }

    internal fun logInfo(message: String) {
        Logger.i(name, message)
    }

    internal fun logWarn(message: String) {
        Logger.w(name, message)
    }

    internal fun logError(message: String) {
        Logger.e(name, message)
    }

    /**
     * The context is set before posting, but the listener is read only when the runnable runs, so
     * a listener cleared in between receives nothing.
     */
    internal open fun adLoaded(ad: FusionAd) {
        ad.context = callbackContext
        handler.post {
            listener?.onAdLoaded(ad)
        }
    }

    /**
     * Keeps a context already present in the failure info and falls back to callbackContext,
     * through a copy, only when that context is null.
     */
    internal fun adLoadFailed(loadFailedInfo: LoadFailedInfo) {
        handler.post {
            listener?.onAdLoadFailed(
                loadFailedInfo.copy(context = loadFailedInfo.context ?: callbackContext)
            )
        }
    }

    internal open fun adDisplayed(ad: FusionAd) {
        ad.context = callbackContext
        handler.post {
            listener?.onAdDisplayed(ad)
        }
    }

    internal fun adDisplayFailed(
        ad: FusionAd,
        e: FusionError?
    ) {
        ad.context = callbackContext
        handler.post {
            listener?.onAdDisplayFailed(ad, e)
        }
    }

    internal fun adClicked(ad: FusionAd) {
        ad.context = callbackContext
        handler.post {
            listener?.onAdClicked(ad)
        }
    }

    internal fun adHidden(ad: FusionAd) {
        ad.context = callbackContext
        handler.post {
            listener?.onAdHidden(ad)
        }
    }

    internal fun adUserRewarded(ad: FusionAd, reward: FusionReward?) {
        ad.context = callbackContext
        handler.post {
            listener?.onUserRewarded(ad, reward)
        }
    }

    internal fun adRevenuePaid(ad: FusionAd) {
        ad.context = callbackContext
        handler.post {
            listener?.onAdRevenuePaid(ad)
        }
    }
}
