/*
 * Describes one bid: its price, a callback that reports whether it won, and methods that build an
 * interstitial or rewarded ad from an AdConfig.
 */
package guru.ads.fusion.clientbidding

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.rewarded.GuruRewardedAd

interface ClientBid {

    /**
     * Price of bid.
     */
    val price: Double

    /**
     * Sends result of bidding.
     */
    fun notifyIsWinner(isWinner: Boolean)

    fun obtainInterstitialAd(config: AdConfig): GuruInterstitialAd

    fun obtainRewardedAd(config: AdConfig): GuruRewardedAd

}
