package guru.core.analytics.data.db.model

import androidx.annotation.IntDef

/**
 * Event priority: 0 forces an upload at once, 5 is used for session_active, 10 is the default.
 */
@IntDef(0, 5, 10)
@Retention(AnnotationRetention.SOURCE)
annotation class EventPriority
