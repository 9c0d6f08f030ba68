package guru.core.analytics.data.db.model

import com.google.gson.annotations.SerializedName

/**
 * A typed event parameter; only the field for its type is set.
 */
data class ParamValue(
    @SerializedName("s") val string: String? = null,
    @SerializedName("i") val int64Value: Long? = null,
    @SerializedName("d") val double: Double? = null,
)
