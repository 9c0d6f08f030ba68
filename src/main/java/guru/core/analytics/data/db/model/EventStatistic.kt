package guru.core.analytics.data.db.model

/**
 * Event counters kept in preferences: logged, deleted as expired, uploaded.
 */
data class EventStatistic(
    val eventCountAll: Int = 0,
    val eventCountDeleted: Int = 0,
    val eventCountUploaded: Int = 0,
)
