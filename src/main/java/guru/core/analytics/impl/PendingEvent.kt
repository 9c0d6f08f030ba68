/*
 * Holds an event item with its options and extra parameters, stamped with elapsed realtime when
 * constructed.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

internal class PendingEvent(
    val item: EventItem,
    val options: AnalyticsOptions,
    val supplementParams: Map<String, Any>,
) {
    val at: Long = SystemClock.elapsedRealtime()
}
