/*
 * Fans each analytics event out to every registered handler; the vararg overload builds a map from
 * its pairs and forwards it.
 */
package guru.ads.fusion.utils

internal object AnalyticsEvents {

    /**
     * A hash set, so registering the same handler twice still delivers each event once, in no
     * fixed order.
     */
    private val handlers = hashSetOf<AnalyticsEventHandler>()

    fun onEvent(
        name: String,
        params: Map<String, Any?>? = null
    ) {
        handlers.forEach {
            it.onEvent(name, params)
        }
    }

    fun onEvent(
        name: String,
        vararg pairs: Pair<String, Any?>
    ) {
        onEvent(name, pairs.toMap())
    }

    fun registerHandler(handler: AnalyticsEventHandler) {
        handlers.add(handler)
    }

    fun unregisterHandler(handler: AnalyticsEventHandler) {
        handlers.remove(handler)
    }
}
