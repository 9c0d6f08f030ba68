/*
 * Holds a placement id together with a Facebook bid ad format.
 */
package guru.ads.fusion.clientbidding.facebook

import com.facebook.biddingkit.gen.FacebookAdBidFormat

data class FacebookBidderAuctionConfig (
    val placementId: String,
    val adFormat: FacebookAdBidFormat
)
