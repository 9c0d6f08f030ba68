package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

/** One answer of a DNS-over-HTTPS reply; type 1 is an A record, data its address. */
data class Answer(
    @SerializedName("type") val type: Int = 0,
    @SerializedName("data") val data: String? = null,
)
