/*
 * Holds a required app id plus nullable platform id, test mode, timeout, coppa, limited-data-use
 * and auction type settings.
 */
package guru.ads.fusion.clientbidding.facebook

import com.facebook.biddingkit.gen.FBAdBidAuctionType

data class FacebookBidderProfileConfig (
    val appId: String,
    val platformId: String?,
    val testMode: Boolean?,
    val timeoutMs: Long?,
    val coppa: Boolean?,
    val limitedDataUse: Boolean?,
    val auctionType: FBAdBidAuctionType?
)
