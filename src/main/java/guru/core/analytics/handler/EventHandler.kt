/*
 * Keeps one process-wide set of callbacks and sends each analytics code to all of them, together
 * with an optional message. The map overload turns its payload into JSON before it reaches the
 * same path.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.CopyOnWriteArraySet

class EventHandler private constructor() {

    /**
     * A copy-on-write set lets callbacks be added or removed while a notify is iterating. Adding
     * the same lambda instance twice keeps only one entry.
     */
    private val listeners = CopyOnWriteArraySet<(Int, String?) -> Unit>()

    fun addEventHandler(callback: (Int, String?) -> Unit) {
        listeners.add(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun removeEventHandler(callback: (Int, String?) -> Unit) {
        listeners.remove(callback)
    }

    /**
     * 是否存在事件监听器
     */
    fun hasListener(): Boolean = listeners.isNotEmpty()

    fun notifyEventHandler(code: AnalyticsCode, errorInfo: String? = null) {
        if (listeners.isEmpty()) return
        listeners.forEach { handler -> handler(code.code, errorInfo) }
    }

    fun notifyEventHandler(code: AnalyticsCode, extMap: Map<String, Any?>?) {
        if (listeners.isEmpty()) return
        var extMsg: String? = null
        // A null or empty map sends a null message, not the string "{}".
        if (extMap != null && extMap.isNotEmpty()) {
            extMsg = GsonUtil.gson.toJson(extMap)
        }
        notifyEventHandler(code, extMsg)
    }

    companion object {

        /**
         * The instance is created lazily on first access and then shared by every caller.
         */
        val INSTANCE: EventHandler by lazy { EventHandler() }
    }
}
