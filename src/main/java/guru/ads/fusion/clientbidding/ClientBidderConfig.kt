/*
 * Gson-mapped configuration that holds only a bidder id, read from the "id" key.
 */
package guru.ads.fusion.clientbidding

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ClientBidderConfig(
    @SerializedName("id")
    val id: ClientBidderId
)
