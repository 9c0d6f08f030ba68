/*
 * Loads one MAX rewarded ad for the engine and passes every MAX callback, reward included, to
 * GuruRewardedAd as MaxFusionAd values. Each load tears down the previous ad first, so show only
 * ever reaches the latest one. show calls MAX only when that ad is ready.
 */
package guru.ads.fusion.max

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.AdsHelper
import guru.ads.fusion.utils.catching

/**
 * A new MaxRewardedAd is created on every load, and this object receives its callbacks; the floor
 * and retry settings follow GuruMaxInterstitialAd.
 */
internal class GuruMaxRewardedAd(
    private val applicationContext: Context,
    private val adConfig: AdConfig
) : GuruRewardedAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.MAX), MaxRewardedAdListener, MaxAdRevenueListener {

    private var rewardedAd: MaxRewardedAd? = null

    override fun load(request: FullscreenAdLoadRequest?): Boolean = catching({
        // Destroying first detaches and drops the previous ad before the new one is made.
        destroy()
        rewardedAd = MaxRewardedAd(adConfig.adUnitId, applicationContext).apply {
            setListener(this@GuruMaxRewardedAd)
            setRevenueListener(this@GuruMaxRewardedAd)
            AdsHelper.uid2Token?.let { setExtraParameter("uid2_token", it) }
            // Always sent, as true only when the config requires auto retries disabled.
            setExtraParameter("disable_auto_retries", if (adConfig.requireDisableAutoRetries) "true" else "false")
            // The request's floor wins over the config default; with neither, the extra goes out
            // as an empty string.
            val floor = request?.requiredFloorPrice ?: adConfig.requiredDefaultFloorPrice
            // The floor is multiplied by 1000 before sending, e.g. 0.5 is sent as "500.0".
            setExtraParameter("jC7Fp", floor?.let { (it * 1000).toString() } ?: "")
            loadAd()
        }
        true
    }) {
        logError("load MAX rewarded ad error", it)
    }

    override fun show(activity: Activity, request: RewardedShowRequest?): Boolean = catching({
        // A null or unready ad returns false without showing; the placement is null when no
        // request is given.
        val ad = rewardedAd
        (ad?.isReady == true).also { ready ->
            if (ready) ad?.showAd(request?.placement, activity)
            logDebug("show result: $ready")
        }
    }) {
        logError("show MAX rewarded ad failed", it)
    }

    /**
     * Also run by load; with no ad it just clears the field and returns true.
     */
    override fun destroy(): Boolean = catching({
        rewardedAd?.run {
            setListener(null)
            setRevenueListener(null)
            destroy()
        }
        rewardedAd = null
        true
    }) {
        logError("destroy MAX rewarded ad failed", it)
    }

    private fun MaxAd.toFusionAd() = MaxFusionAd(engineId, AdType.rewarded, this)

    override fun onAdLoaded(ad: MaxAd) = adLoaded(ad.toFusionAd())

    /**
     * Logs the code and message before reporting, which the other callbacks do not.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        logError("onAdLoadFailed, code=${error.code}, message=${error.message}")
        adLoadFailed(LoadFailedInfo(engineId, AdPlatform.MAX, AdType.rewarded, adUnitId, MaxFusionError(error)))
    }

    override fun onAdDisplayed(ad: MaxAd) = adDisplayed(ad.toFusionAd())

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = adDisplayFailed(ad.toFusionAd(), MaxFusionError(error))

    override fun onAdClicked(ad: MaxAd) = adClicked(ad.toFusionAd())

    override fun onAdHidden(ad: MaxAd) = adHidden(ad.toFusionAd())

    override fun onAdRevenuePaid(ad: MaxAd) = adRevenuePaid(ad.toFusionAd())

    /**
     * The anonymous FusionReward copies MAX's amount once, when it is created.
     */
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) =
        adUserRewarded(ad.toFusionAd(), object : FusionReward {
            override val rewardAmount: Int = reward.amount
        })
}
