/*
 * Ad type and optional floor price passed to a bidding call.
 */
package guru.ads.fusion.clientbidding

import guru.ads.fusion.engine.AdType

data class BiddingRequest(
    val adType: AdType,
    val floorPrice: Double?,
)
