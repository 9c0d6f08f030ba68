/*
 * Turns a screen transition into a screen_view event. Its parameters carry the new screen name,
 * the previous screen and the transition's durationPrevious value.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.model.EventItem

internal object ScreenViewEventFactory {
    fun create(transition: ScreenContextManager.ScreenTransition): EventItem {
        return EventItem(
            eventName = "screen_view",
            params = mapOf(
                "screen_name" to transition.screenName,
                "from_screen" to transition.fromScreen,
                "duration_previous" to transition.durationPrevious,
            ),
        )
    }
}
