/*
 * Carries a placement id that Gson reads from the JSON key placement_id.
 */
package guru.ads.fusion.clientbidding.facebook

import com.google.gson.annotations.SerializedName

data class FacebookBidderAuctionSpecConfig (
    @SerializedName("placement_id") val placementId: String,
)
