/*
 * Per-bidder entry read from JSON: the bidder id plus an optional map of bidder-specific settings,
 * passed to each bidding call.
 */
package guru.ads.fusion.clientbidding

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class ClientBiddingSpec(
    @SerializedName("id")
    val id: ClientBidderId,
    @SerializedName("config")
    val config: Map<String, Any>? = null
) : Serializable
