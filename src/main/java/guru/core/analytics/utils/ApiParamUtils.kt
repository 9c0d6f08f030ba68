/*
 * Assembles the JSON upload body from stored event rows and the current device info.
 */
package guru.core.analytics.utils

import com.google.gson.JsonParser
import guru.core.analytics.Constants
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.DeviceInfoStore

/**
 * Each row's json is re-parsed so it is embedded as an object rather than an escaped string. A
 * malformed row throws JsonSyntaxException.
 */
object ApiParamUtils {
    /**
     * The upload body: {"version":10,"timestamp":..,"deviceInfo":{..},"events":[<each row's json>]}.
     */
    fun generateApiParam(events: List<EventEntity>): String = GsonUtil.gson.toJson(
        mapOf(
            Constants.Event.VERSION to Constants.VERSION,
            Constants.Event.TIMESTAMP to DateTimeUtils.eventAt(),
            "deviceInfo" to DeviceInfoStore.deviceInfo,
            "events" to events.map { JsonParser.parseString(it.json) },
        )
    )
}
