/*
 * Adapts a LevelPlay rewarded ad to the GuruRewardedAd base class. load builds a new
 * LevelPlayRewardedAd, sets this object as its listener, registers it for impression data on that
 * ad unit, and starts loading. Each SDK callback wraps its payload in an IronSourceFusionAd or
 * IronSourceFusionError and forwards it to the matching base-class event, and impression data
 * becomes a revenue event. show plays the latest ad only when the SDK reports it ready, and
 * destroy detaches both the listener and the impression registration.
 */
package guru.ads.fusion.ironsource

import android.app.Activity
import android.content.Context

import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.catching

internal class GuruIronSourceRewardedAd(
    private val context: Context,
    private val adConfig: AdConfig,
    private val impressionDataListenerRegistrar: GuruIronSourceImpressionDataListenerRegistrar,
) : GuruRewardedAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.ironSource), LevelPlayRewardedAdListener, ImpressionDataListener {

    private var rewardedAd: LevelPlayRewardedAd? = null
    private var isAdLoaded: Boolean = false

    /**
     * Clearing the listener stops later SDK callbacks from reaching this object, but rewardedAd
     * keeps its reference. The method returns true unconditionally.
     */
    override fun destroy(): Boolean {
        isAdLoaded = false

        rewardedAd?.listener = null
        impressionDataListenerRegistrar.unregisterImpressionDataListener(this)

        return true
    }

    /**
     * Each call creates a fresh SDK ad instead of reloading the old one. Unregistering before
     * registering keeps this object registered only once across repeated loads. rewardedAd is
     * replaced only after loadAd returns, so if anything throws, the previous ad stays in place
     * and the exception goes to logError.
     */
    override fun load(request: FullscreenAdLoadRequest?): Boolean = catching(
        block = {
            logDebug("Loading Rewarded ad for ${adConfig.adUnitId}")
            val ironSourceRewardedAd = LevelPlayRewardedAd(adConfig.adUnitId).apply {
                // The listener is attached before loadAd runs, so the loaded or failed callback
                // for this load reaches this object.
                listener = this@GuruIronSourceRewardedAd
            }

            impressionDataListenerRegistrar.unregisterImpressionDataListener(this@GuruIronSourceRewardedAd)

            impressionDataListenerRegistrar.registerImpressionDataListener(
                adUnitId = ironSourceRewardedAd.adUnitId,
                listener = this@GuruIronSourceRewardedAd,
            )

            ironSourceRewardedAd.loadAd()

            rewardedAd = ironSourceRewardedAd

            true
        },
        catch = { t -> logError("load ULP Rewarded ad failed", t) },
    )

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        adClicked(
            ad = IronSourceFusionAd(
                engineId = engineId,
                guruAdType = AdType.rewarded,
                adInfo = adInfo,
            )
        )
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        adHidden(
            ad = IronSourceFusionAd(
                engineId = engineId,
                guruAdType = AdType.rewarded,
                adInfo = adInfo,
            )
        )
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        logError("onAdDisplayFailed, code=${error.errorCode}, message=${error.errorMessage}")
        adDisplayFailed(
            ad = IronSourceFusionAd(
                engineId = engineId,
                guruAdType = AdType.rewarded,
                adInfo = adInfo,
            ),
            error = IronSourceFusionError(error),
        )
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        adDisplayed(
            ad = IronSourceFusionAd(
                engineId = engineId,
                guruAdType = AdType.rewarded,
                adInfo = adInfo,
            )
        )
    }

    /**
     * The error's adUnitId can be null, in which case the failure is reported with an empty ad
     * unit id.
     */
    override fun onAdLoadFailed(error: LevelPlayAdError) {
        logError("onAdLoadFailed, code=${error.errorCode}, message=${error.errorMessage}")
        adLoadFailed(
            LoadFailedInfo(
                engineId = engineId,
                adType = AdType.rewarded,
                adUnitId = error.adUnitId ?: "",
                adPlatform = AdPlatform.ironSource,
                error = IronSourceFusionError(error),
            )
        )
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        isAdLoaded = true

        adLoaded(
            ad = IronSourceFusionAd(
                engineId = engineId,
                guruAdType = AdType.rewarded,
                adInfo = adInfo,
            )
        )
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        adUserRewarded(
            ad = IronSourceFusionAd(
                engineId = engineId,
                guruAdType = AdType.rewarded,
                adInfo = adInfo,
            ),
            reward = IronSourceFusionRewarded(reward)
        )
    }

    /**
     * A null payload is dropped with no revenue event. Unlike the other callbacks, this one takes
     * the ad type from the base class's adType.
     */
    override fun onImpressionSuccess(data: ImpressionData?) {
        if (data == null) return

        adRevenuePaid(
            ad = IronSourceImpressedFusionAd(
                engineId = engineId,
                guruAdType = adType,
                impressionData = data
            )
        )
    }

    /**
     * Returns false without calling the SDK when nothing has been loaded or the SDK's isAdReady is
     * false. A true result means only that showAd was called: display problems arrive later
     * through onAdDisplayFailed. With no request, the placement passed is null.
     */
    override fun show(activity: Activity, request: RewardedShowRequest?) = catching(
        block = {
            val ad = rewardedAd

            val shown = if (ad != null && ad.isAdReady) {
                ad.showAd(activity, request?.placement)
                true
            } else {
                false
            }
            logDebug("show result: $shown")
            shown
        },
        catch = { t ->
            logError("show ULP Rewarded ad failed", t)
        }
    )
}
