/*
 * Holds immutable load parameters for MabBidder.load; every field has a default, and EMPTY is the
 * all-default request.
 */
package guru.ads.fusion.engine.mab.base

data class MabBiddingRequest(
    val reason: RequestReason? = null,
    val requiredFloorPrice: Double? = null,
    val extraStats: MabBiddingRequestExtraStats? = null,
    val isSelfRaise: Boolean = false,
) {
    companion object {
        val EMPTY = MabBiddingRequest()
    }
}
