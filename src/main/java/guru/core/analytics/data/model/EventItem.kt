/*
 * Describes one event item for Gson serialization, and @SerializedName maps each property to a
 * snake_case JSON key, for example eventName to event_name.
 */
package guru.core.analytics.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EventItem constructor(
    @SerializedName("event_name") val eventName: String,
    @SerializedName("item_category") val itemCategory: String? = null,
    @SerializedName("item_name")
    val itemName: String? = null,
    @SerializedName("value")
    val value: Number? = null,
    @SerializedName("params") val params: Map<String, Any>? = null
)
