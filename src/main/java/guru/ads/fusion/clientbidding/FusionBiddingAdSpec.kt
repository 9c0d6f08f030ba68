/*
 * Holds the per-bidder specs read from the "bidders" JSON key, with an empty list as the
 * constructor default, and exposes a constant key string.
 */
package guru.ads.fusion.clientbidding

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class FusionBiddingAdSpec(
    @SerializedName("bidders")
    val bidders: List<ClientBiddingSpec> = emptyList()
) : Serializable {

    companion object {

        const val PROVIDER_CONFIG_KEY = "fusion_bidding"

    }

}
