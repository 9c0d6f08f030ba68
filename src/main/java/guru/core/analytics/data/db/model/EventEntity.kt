package guru.core.analytics.data.db.model

/**
 * One stored event row. state is 0 while waiting and 1 while its upload is in flight; json is the
 * serialized [Event] that goes into the upload body.
 */
data class EventEntity(
    val id: String,
    val session: String,
    val json: String,
    val ext: String,
    val priority: Int,
    val state: Int,
    val at: Long,
    val event: String,
    val version: Int,
)
