package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

/** A receiver of delivered events (GuruAnalyticsImpl keeps a list of them). */
interface EventDeliver {
    fun deliverEvent(item: EventItem, options: AnalyticsOptions)
}
