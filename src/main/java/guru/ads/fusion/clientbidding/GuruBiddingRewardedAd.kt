/*
 * Wraps client-side bidding as one rewarded ad on the FusionBidding platform, handing loading and
 * showing to a ClientBiddingAuctioneer typed to GuruRewardedAd. load gives the auctioneer the
 * request, a lambda that builds a rewarded ad from a bid and an updated config via
 * obtainRewardedAd, and forwardingListener. That listener relays the produced ad's events, rewards
 * included, to this wrapper's callbacks. show works only on the inner ad the auctioneer holds, so
 * a load must come first. That inner ad is dropped after a load failure, display failure or hide.
 */
package guru.ads.fusion.clientbidding

import android.app.Activity
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.utils.log.Logger

internal class GuruBiddingRewardedAd(
    private val biddingAdsSdk: FusionBiddingAdsSdk,
    private val adConfig: AdConfig
) : GuruRewardedAd(
    engineId = adConfig.engineId,
    adUnitId = adConfig.adUnitId,
    AdPlatform.FusionBidding
) {

    private val logTag = "GuruBiddingRewarded"

    /**
     * Failure info is built from this wrapper's engineId, platform, type and unit id, so errors
     * the auctioneer reports carry the wrapper's identity rather than a bidder's.
     */
    private val auctioneer = ClientBiddingAuctioneer<GuruRewardedAd>(
        biddingAdsSdk, adConfig
    ) { error ->
        LoadFailedInfo(
            engineId = engineId,
            adPlatform = adPlatform,
            adType = adType,
            adUnitId = adUnitId,
            error = error
        )
    }

    /**
     * Relays each event of the ad it is attached to onto this wrapper's callbacks. Load failure,
     * display failure and hide also call clearInnerAd after forwarding, so a later show finds no
     * ad until the next load.
     */
    private val forwardingListener = object : FusionAdListener {
        override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) {
            Logger.w(logTag, "${getLogName()} winner load failed adUnitId=${loadFailedInfo.adUnitId}", loadFailedInfo.error?.cause)
            adLoadFailed(loadFailedInfo)
            auctioneer.clearInnerAd()
        }

        override fun onAdLoaded(ad: FusionAd) {
            Logger.d(logTag, "${getLogName()} winner loaded adUnitId=${ad.adUnitId}")
            adLoaded(ad)
        }

        override fun onAdClicked(ad: FusionAd) {
            Logger.d(logTag, "${getLogName()} winner clicked adUnitId=${ad.adUnitId}")
            adClicked(ad)
        }

        override fun onAdDisplayed(ad: FusionAd) {
            Logger.d(logTag, "${getLogName()} winner displayed adUnitId=${ad.adUnitId}")
            adDisplayed(ad)
        }

        override fun onAdDisplayFailed(ad: FusionAd, error: FusionError?) {
            // A null error forwards no display-failure event, but the inner ad is still cleared
            // below.
            error?.let {
                Logger.w(logTag, "${getLogName()} winner display failed adUnitId=${ad.adUnitId} code=${it.errorCode}", it.cause)
                adDisplayFailed(ad, it)
            }
            auctioneer.clearInnerAd()
        }

        override fun onAdHidden(ad: FusionAd) {
            Logger.d(logTag, "${getLogName()} winner hidden adUnitId=${ad.adUnitId}")
            adHidden(ad)
            auctioneer.clearInnerAd()
        }

        override fun onAdRevenuePaid(ad: FusionAd) {
            Logger.d(logTag, "${getLogName()} winner revenue paid adUnitId=${ad.adUnitId} revenue=${ad.revenue}")
            adRevenuePaid(ad)
        }

        // A reward is forwarded only when it is non-null. This event leaves the inner ad in place,
        // and clearing happens only on hide, display failure or load failure.
        override fun onUserRewarded(ad: FusionAd, reward: FusionReward?) {
            reward?.let {
                Logger.d(logTag, "${getLogName()} user rewarded adUnitId=${ad.adUnitId} amount=${it.rewardAmount}")
                adUserRewarded(ad, it)
            }
        }
    }

    /**
     * Returns true whatever destroyCurrent does.
     */
    override fun destroy(): Boolean {
        Logger.d(logTag, "${getLogName()} destroy requested adUnitId=${adConfig.adUnitId}")
        auctioneer.destroyCurrent()
        return true
    }

    override fun load(request: FullscreenAdLoadRequest?): Boolean {
        Logger.d(logTag, "${getLogName()} load requested adUnitId=${adConfig.adUnitId} floor=${request?.requiredFloorPrice} defaultFloor=${adConfig.requiredDefaultFloorPrice}")
        return auctioneer.load(
            adType = adType,
            request = request,
            listener = forwardingListener,
            obtainAd = { bid, updatedConfig -> bid.obtainRewardedAd(updatedConfig) },
            onLoadFailed = this::adLoadFailed
        )
    }

    /**
     * Delegates to the inner ad through withInnerAd and logs that result, so the returned value is
     * whatever the auctioneer yields, including when no ad is held.
     */
    override fun show(activity: Activity, request: RewardedShowRequest?): Boolean {
        Logger.d(logTag, "${getLogName()} show requested adUnitId=${adConfig.adUnitId} placement=${request?.placement}")
        return auctioneer.withInnerAd { ad ->
            ad.show(activity, request)
        }.also {
            Logger.d(logTag, "${getLogName()} show result=$it")
        }
    }

    /**
     * hashCode separates log lines from several instances that share the same tag.
     */
    private fun getLogName(): String {
        return "[RWD-FUSION_BIDDING@${hashCode()}]"
    }
}
