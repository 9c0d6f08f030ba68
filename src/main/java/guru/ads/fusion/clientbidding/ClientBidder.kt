/*
 * Bid source that is initialized once with a profile, then asked to bid per spec and request,
 * possibly returning null.
 */
package guru.ads.fusion.clientbidding

interface ClientBidder {

    val id: ClientBidderId

    suspend fun initialize(profile: ClientBidderProfile)

    suspend fun bidding(
        spec: ClientBiddingSpec,
        request: BiddingRequest
    ): ClientBid?

}
