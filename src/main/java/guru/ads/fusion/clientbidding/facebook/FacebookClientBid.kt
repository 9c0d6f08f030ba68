/*
 * Wraps one Facebook bidding-kit bid. It exposes the bid's dollar price, reports the auction
 * result back to the bidding kit, and turns the bid into an interstitial or rewarded ad that is
 * ready to load. Both ad factories pass on the bid's payload and price, and each accepts only the
 * format the bid was made for.
 */
package guru.ads.fusion.clientbidding.facebook

import android.content.Context
import com.facebook.biddingkit.gen.BidWithNotification
import com.facebook.biddingkit.gen.FacebookAdBidFormat
import guru.ads.fusion.clientbidding.ClientBid
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.utils.log.Logger

class FacebookClientBid(
  private val applicationContext: Context,
  private val placementId: String,
  private val adFormat: FacebookAdBidFormat,
  private val bidWithNotification: BidWithNotification,
) : ClientBid {

  /**
   * Read once at construction; the same value is logged and handed to the created ad as bidPrice.
   */
  override val price: Double = bidWithNotification.priceInDollar()

  private val logTag = "FacebookClientBid"

  /**
   * The hashCode tags each log line so that several bids for one placementId can be told apart.
   */
  private val logName: String
    get() = "[FB_BID@${hashCode()}]"

  /**
   * Each call sends exactly one of notifyWin or notifyLoss, chosen by isWinner.
   */
  override fun notifyIsWinner(isWinner: Boolean) {
    if (isWinner) {
      Logger.i(
        logTag,
        "$logName notifyWin placementId=$placementId price=$price format=$adFormat"
      )
      bidWithNotification.notifyWin()
    } else {
      Logger.i(
        logTag,
        "$logName notifyLoss placementId=$placementId price=$price format=$adFormat"
      )
      bidWithNotification.notifyLoss()
    }
  }

  override fun obtainInterstitialAd(adConfig: AdConfig): GuruInterstitialAd {
    // check throws IllegalStateException when the bid was made for another format, for example a
    // REWARDED_VIDEO bid asked for an interstitial.
    check(adFormat == FacebookAdBidFormat.INTERSTITIAL) {
      "Facebook bid format $adFormat cannot create an interstitial ad"
    }
    Logger.d(
      logTag,
      "$logName create interstitial ad engineId=${adConfig.engineId} adUnitId=${adConfig.adUnitId} placementId=$placementId price=$price"
    )
    return FacebookBiddingInterstitialAd(
      applicationContext = applicationContext,
      adConfig = adConfig,
      placementId = placementId,
      bidPayload = bidWithNotification.payload,
      bidPrice = price,
    )
  }

  override fun obtainRewardedAd(adConfig: AdConfig): GuruRewardedAd {
    // Uses the same guard as the interstitial path, reversed: only a REWARDED_VIDEO bid can become
    // a rewarded ad.
    check(adFormat == FacebookAdBidFormat.REWARDED_VIDEO) {
      "Facebook bid format $adFormat cannot create a rewarded ad"
    }
    Logger.d(
      logTag,
      "$logName create rewarded ad engineId=${adConfig.engineId} adUnitId=${adConfig.adUnitId} placementId=$placementId price=$price"
    )
    return FacebookBiddingRewardedAd(
      applicationContext = applicationContext,
      adConfig = adConfig,
      placementId = placementId,
      bidPayload = bidWithNotification.payload,
      bidPrice = price,
    )
  }
}
