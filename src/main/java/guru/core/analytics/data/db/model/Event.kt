package guru.core.analytics.data.db.model

import com.google.gson.annotations.SerializedName

/**
 * The uploaded form of one event, built by EventInfoStore.deriveEvent.
 */
data class Event(
    @SerializedName("timestamp") val createdAt: Long,
    @SerializedName("event") val eventName: String,
    @SerializedName("ids") val ids: Map<String, String>,
    @SerializedName("param") val params: Map<String, ParamValue>,
    @SerializedName("properties") val properties: Map<String, String>,
    @SerializedName("eventId") val eventId: String,
)
