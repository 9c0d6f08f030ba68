/*
 * Gson-mapped bidder profile: the id, an optional default timeout in milliseconds, and an optional
 * free-form config map that is passed to initialize.
 */
package guru.ads.fusion.clientbidding

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class ClientBidderProfile(
    @SerializedName("id")
    val id: ClientBidderId,
    @SerializedName("default_timeout_ms")
    val defaultTimeoutMs: Long?,
    @SerializedName("config")
    val config: Map<String, Any>? = null
) : Serializable
