/*
 * Single-method interface, so a lambda can map an id to a bidder or null.
 */
package guru.ads.fusion.clientbidding

fun interface ClientBidderFactory {

    fun create(id: ClientBidderId): ClientBidder?

}
