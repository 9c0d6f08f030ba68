/*
 * Carries per-event options. The priority is annotated with @EventPriority and defaults to 10.
 */
package guru.core.analytics.data.model

import guru.core.analytics.data.db.model.EventPriority

data class AnalyticsOptions constructor(
    @EventPriority val priority: Int = 10
)
