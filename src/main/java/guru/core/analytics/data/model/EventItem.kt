package guru.core.analytics.data.model

import androidx.annotation.Keep
import o6.c_2

@Keep
data class EventItem constructor(
    @c_2("event_name") val eventName: String,
    @c_2("item_category") val itemCategory: String? = null,
    @c_2("item_name")
    val itemName: String? = null,
    @c_2("value")
    val value: Number? = null,
    @c_2("params") val params: Map<String, Any>? = null
)
