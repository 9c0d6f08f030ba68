/*
 * Builds the stored form of analytics events and holds the process-wide state that goes into each
 * one: a session id, user properties, supplementary event params and a map of identifiers. Each
 * piece of state lives in a BehaviorSubject: reads take its current value, and writes publish a
 * new map or change the property map in place. initialize runs once. It reconciles identifiers
 * persisted in PreferencesManager with those in memory and loads the audit counters. deriveEvent
 * merges the parameters, serializes an Event with the current ids and properties to JSON, and
 * wraps it in an EventEntity.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.provider.Settings

import guru.core.analytics.Constants
import guru.core.analytics.data.db.model.Event
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.ParamValue
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber

object EventInfoStore {

    /**
     * Picks the typed ParamValue slot from the runtime type: Int and Long go to int64Value, Float
     * and Double go to double, and anything else, such as a Boolean, is stored as text. For
     * example, 3 gives int64Value 3L, 2.5f gives double 2.5 and true gives the string "true".
     */
    private fun createParamValue(value: Any): ParamValue {
        return when (value) {
            is Int -> ParamValue(int64Value = value.toLong())
            is Long -> ParamValue(int64Value = value)
            is Double -> ParamValue(double = value)
            is Float -> ParamValue(double = value.toDouble())
            else -> ParamValue(string = value.toString())
        }
    }

    /**
     * Later writes overwrite earlier ones, so keys in event.params beat item_category, item_name
     * and value, which in turn beat supplement params. The supplementParams default is evaluated
     * at each call, so it picks up the screen name current when the event is derived.
     */
    fun deriveEvent(
        event: EventItem,
        priority: Int = 10,
        uploading: Boolean = false,
        elapsed: Long = 0,
        supplementParams: Map<String, Any> = getSupplementEventParams(),
    ): EventEntity {
        val allParams = mutableMapOf<String, ParamValue>()

        // Add supplement parameters first
        for ((key, value) in supplementParams) {
            allParams[key] = createParamValue(value)
        }

        // Add event-specific parameters
        if (!event.itemCategory.isNullOrBlank()) {
            // Null or blank category and name are left out rather than sent as empty strings.
            allParams["item_category"] = ParamValue(string = event.itemCategory)
        }
        if (!event.itemName.isNullOrBlank()) {
            allParams["item_name"] = ParamValue(string = event.itemName)
        }
        if (event.value != null) {
            // Passing through createParamValue keeps a numeric value numeric instead of turning it
            // into text.
            allParams["value"] = createParamValue(event.value)
        }

        // Add additional parameters from event.params
        event.params?.let { params ->
            for ((key, value) in params) {
                // A key such as "screen_name" or "value" here replaces the entry set above.
                allParams[key] = createParamValue(value)
            }
        }

        // The same random id becomes both the Event's eventId and the entity's first field, so the
        // JSON body and its row share one id.
        val localEventId: String = UUID.randomUUID().toString()
        // elapsed moves the timestamp back: if eventAt() returns 10000 and elapsed is 1500,
        // createdAt is 8500, and that value goes into both the body and the row.
        val createdAt: Long = DateTimeUtils.eventAt() - elapsed
        // ids and properties are read here and serialized right away, so later id or property
        // changes do not alter this event's stored JSON.
        val eventBody = Event(
            createdAt = createdAt,
            eventName = event.eventName,
            ids = getIds(),
            params = allParams,
            properties = properties,
            eventId = localEventId
        )
        // The arguments are positional, so their order must match the EventEntity constructor; the
        // uploading flag is stored as 1 or 0.
        return EventEntity(
            localEventId,
            SESSION,
            GsonUtil.gson.toJson(eventBody),
            "",
            priority,
            if (uploading) 1 else 0,
            createdAt,
            event.eventName,
            Constants.VERSION
        )
    }

    /**
     * One random UUID per process, created on first access; its hashCode is the default session_id
     * event param.
     */
    @JvmStatic
    val SESSION: String by lazy {
        UUID.randomUUID().toString()
    }
    /**
     * compareAndSet on this flag lets only the first initialize call run its body, even when calls
     * race.
     */
    val initialized = AtomicBoolean(false)
    /**
     * Set by initialize or by getPreferencesManager; while it is null the id setters change only
     * the in-memory map and persist nothing.
     */
    var preferenceMgr: PreferencesManager? = null
    /**
     * Creates the manager on first use and caches it, or returns the one initialize already
     * stored.
     */
    private fun getPreferencesManager(context: Context): PreferencesManager {
        if (preferenceMgr == null)
            preferenceMgr = PreferencesManager.getInstance(context)
        return preferenceMgr!!
    }


    /**
     * For each id, when both a persisted and an in-memory value exist and differ, the in-memory
     * value wins and overwrites the persisted one; otherwise the persisted value is loaded into
     * memory. If nothing is persisted, an in-memory value is written back. For example, persisted
     * uid "a" and in-memory "b" set pm.userId to "b" and log " [uid]:a=>b ".
     */
    private fun restoreIds(pm: PreferencesManager, context: Context) {
        // Any exception while reading a preference counts as an empty value, so one failing read
        // does not stop the rest.
        val firebaseId = kotlin.runCatching { pm.firebaseId ?: "" }.getOrDefault("")
        val uid = kotlin.runCatching { pm.userId ?: "" }.getOrDefault("")
        val adId = kotlin.runCatching { pm.adId ?: "" }.getOrDefault("")
        val adjustId = kotlin.runCatching { pm.adjustId ?: "" }.getOrDefault("")
        val deviceId = kotlin.runCatching { pm.deviceId ?: "" }.getOrDefault("")
        val appsflyerId = kotlin.runCatching { pm.appsflyerId ?: "" }.getOrDefault("")

        var str = "restoreIds: "
        if (firebaseId.isNotEmpty()) {
            val cur = getId("firebaseId")
            if (cur != null && cur != firebaseId) {
                pm.firebaseId = cur
                str += " [firebaseId]:$firebaseId=>$cur "
            } else {
                setId("firebaseId", firebaseId)
                str += " [firebaseId]:$firebaseId "
            }
        } else {
            getId("firebaseId")?.also { cur ->
                pm.firebaseId = cur
            }
        }

        if (uid.isNotEmpty()) {
            val cur = getId("uid")
            if (cur != null && cur != uid) {
                pm.userId = cur
                str += " [uid]:$uid=>$cur "
            } else {
                setId("uid", uid)
                str += " [uid]:$uid "
            }
        } else {
            getId("uid")?.also { cur ->
                pm.userId = cur
            }
        }

        if (adjustId.isNotEmpty()) {
            val cur = getId("adjustId")
            if (cur != null && cur != adjustId) {
                pm.adjustId = cur
                str += " [adjustId]:$adjustId=>$cur "
            } else {
                setId("adjustId", adjustId)
                str += " [adjustId]:$adjustId "
            }
        } else {
            getId("adjustId")?.also { cur ->
                pm.adjustId = cur
            }
        }

        if (deviceId.isNotEmpty()) {
            val cur = getId("deviceId")
            if (cur != null && cur != deviceId) {
                pm.deviceId = cur
                str += " [deviceId]:$deviceId=>$cur "
            } else {
                setId("deviceId", deviceId)
                str += " [deviceId]:$deviceId "
            }
        } else {
            getId("deviceId")?.also { cur ->
                pm.deviceId = cur
            }
        }

        if (adId.isNotEmpty()) {
            val cur = getId("adId")
            if (cur != null && cur != adId) {
                pm.adId = cur
                str += " [adId]:$adId=>$cur "
            } else {
                setId("adId", adId)
                str += " [adId]:$adId "
            }
        } else {
            getId("adId")?.also { cur ->
                pm.adId = cur
            }
        }

        if (appsflyerId.isNotEmpty()) {
            val cur = getId("appsflyerId")
            if (cur != null && cur != appsflyerId) {
                pm.appsflyerId = cur
                str += " [appsflyerId]:$appsflyerId=>$cur "
            } else {
                setId("appsflyerId", appsflyerId)
                str += " [appsflyerId]:$appsflyerId "
            }
        } else {
            getId("appsflyerId")?.also { cur ->
                pm.appsflyerId = cur
            }
        }

        // Both uids are resolved here so they are loaded or created during initialization and show
        // up in the ids logged next.
        str += " [unique_uid]:${getOrCreateUniqueUid(pm)} "
        str += " [const_uid]:${getOrCreateConstUid(pm, context)} "

        Timber.tag("EventInfoStore").i(str)
        Timber.tag("EventInfoStore").i(getIds().toString())
    }

    /**
     * Returns the live map held by _properties; setUserProperty and removeUserProperties change it
     * in place, so every later deriveEvent sees those changes without a new publish.
     */
    val properties: ConcurrentHashMap<String, String>
        get() {
            return _properties.value ?: ConcurrentHashMap()
        }

    /**
     * Returns the latest snapshot published by setIds; setId always publishes a new map, so a
     * snapshot a caller holds does not change afterward.
     */
    private fun getIds(): Map<String, String> {
        return _ids.value ?: HashMap()
    }


    private fun setIds(new: Map<String, String>) {
        _ids.onNext(new)
    }

    /**
     * The fallback mirrors the subject's initial value.
     */
    private fun getSupplementEventParams(): Map<String, Any> {
        return _supplementEventParams.value ?: hashMapOf(
            "screen_name" to "main",
            "session_id" to SESSION.hashCode(),
        )
    }

    private fun setSupplementEventParams(new: Map<String, Any>) {
        _supplementEventParams.onNext(new)
    }

    /**
     * toMap returns a copy, so later setScreen calls do not show up in the snapshot.
     */
    fun snapshotSupplementEventParams(): Map<String, Any> = getSupplementEventParams().toMap()

    /**
     * Starts with guru_anm set to "default", so every event carries that property until it is
     * removed or replaced.
     */
    private val _properties: BehaviorSubject<ConcurrentHashMap<String, String>> =
        BehaviorSubject.createDefault(ConcurrentHashMap<String, String>().apply {
            this["guru_anm"] = "default"
        })

    private val _supplementEventParams: BehaviorSubject<Map<String, Any>> =
        BehaviorSubject.createDefault(
            hashMapOf(
                "screen_name" to "main",
                "session_id" to SESSION.hashCode(),
            )
        )

    /**
     * Starts empty and is filled by restoreIds, the id setters and the uid helpers.
     */
    private val _ids: BehaviorSubject<Map<String, String>> =
        BehaviorSubject.createDefault(HashMap<String, String>())

    /**
     * Returns null when the id was never set in this process.
     */
    internal fun getId(idName: String): String? {
        return getIds()[idName]
    }

    /**
     * The read, copy and publish steps run under the object's lock, so two concurrent calls do not
     * drop each other's key; the synchronized uid helpers re-enter this lock when they call it.
     */
    @Synchronized
    private fun setId(idName: String, id: String) {
        val map = getIds() + (idName to id)
        setIds(map)
    }

    /**
     * Order: the app_version property, device info, id reconciliation, audit counters, and finally
     * the cached preferences manager.
     */
    fun initialize(ctx: Context) {
        if (initialized.compareAndSet(false, true)) {
            setUserProperty(
                "app_version",
                AndroidUtils.getAppVersion(ctx)
            )
            DeviceInfoStore.setDeviceInfo(ctx)

            val pm = PreferencesManager.getInstance(ctx)
            restoreIds(pm, ctx)
            // Missing persisted counts start at 0.
            GuruAnalyticsAudit.total = pm.eventCountAll ?: 0
            GuruAnalyticsAudit.uploaded = pm.eventCountUploaded ?: 0
            GuruAnalyticsAudit.deleted = pm.eventCountDeleted ?: 0
            preferenceMgr = pm
        }
    }

    /**
     * Removes the keys from the shared property map in place; an empty set returns at once.
     */
    fun removeUserProperties(keys: Set<String>) {
        if (keys.isEmpty()) return
        for (e in keys)
            properties.remove(e)
    }

    /**
     * An empty id is ignored. The in-memory value is always replaced, but it is persisted only
     * when it differs from the previous one and a preferences manager exists. For example, setting
     * "x" when "x" is already current writes nothing to preferences. The other id setters below
     * follow the same rule.
     */
    fun setFirebaseId(firebaseId: String) {
        val pm = preferenceMgr
        if (firebaseId.isNotEmpty()) {
            val cur = getId("firebaseId") ?: ""
            setId("firebaseId", firebaseId)
            if (cur != firebaseId) {
                pm?.firebaseId = firebaseId
            }
        }
    }

    /**
     * Same rule as setFirebaseId, persisted as pm.userId.
     */
    fun setUid(uid: String) {
        val pm = preferenceMgr
        if (uid.isNotEmpty()) {
            val cur = getId("uid") ?: ""
            setId("uid", uid)
            if (cur != uid) {
                pm?.userId = uid
            }
        }
    }

    /**
     * Same rule as setFirebaseId, persisted as pm.adjustId.
     */
    fun setAdjustId(adjustId: String) {
        val pm = preferenceMgr
        if (adjustId.isNotEmpty()) {
            val cur = getId("adjustId") ?: ""
            setId("adjustId", adjustId)
            if (cur != adjustId) {
                pm?.adjustId = adjustId
            }
        }

    }

    /**
     * Same rule as setFirebaseId, persisted as pm.deviceId.
     */
    fun setDeviceId(deviceId: String) {
        val pm = preferenceMgr
        if (deviceId.isNotEmpty()) {
            val cur = getId("deviceId") ?: ""
            setId("deviceId", deviceId)
            if (cur != deviceId) {
                pm?.deviceId = deviceId
            }
        }

    }

    /**
     * Same rule as setFirebaseId, persisted as pm.adId.
     */
    fun setAdId(adId: String) {
        val pm = preferenceMgr
        if (adId.isNotEmpty()) {
            val cur = getId("adId") ?: ""
            setId("adId", adId)
            if (cur != adId) {
                pm?.adId = adId
            }
        }
    }

    /**
     * Same rule as setFirebaseId, persisted as pm.appsflyerId.
     */
    fun setAppsflyerId(appsflyerId: String) {
        val pm = preferenceMgr
        if (appsflyerId.isNotEmpty()) {
            val cur = getId("appsflyerId") ?: ""
            setId("appsflyerId", appsflyerId)
            if (cur != appsflyerId) {
                pm?.appsflyerId = appsflyerId
            }
        }
    }

    /**
     * A null value is stored as an empty string, because ConcurrentHashMap does not accept null
     * values.
     */
    fun setUserProperty(name: String, value: String?) {
        properties[name] = value ?: ""
    }


    /**
     * Replaces the property map with the caller's map itself, not a copy, so later setUserProperty
     * calls write into that map.
     */
    fun setProperties(value: ConcurrentHashMap<String, String>) {
        _properties.onNext(value)
    }

    /**
     * Lookup order: the in-memory id, then the persisted constId, then the Android ID, then a
     * random UUID. An in-memory value that differs from the persisted one is written back to
     * preferences.
     */
    @Synchronized
    private fun getOrCreateConstUid(
        pm: PreferencesManager,
        context: Context
    ): String {
        getId("const_uid")?.takeIf { it.isNotEmpty() }?.also { current ->
            if (pm.constId != current) pm.constId = current
            Timber.tag("EventInfoStore").w("getOrCreateConstUid:current=$current")
            return current
        }

        val stored = kotlin.runCatching { pm.constId ?: "" }.getOrDefault("").takeIf { it.isNotEmpty() }

        if (stored != null) {
            setId("const_uid", stored)
            Timber.tag("EventInfoStore").w("getOrCreateConstUid:stored=$stored")
            return stored
        }

        // A null, empty or throwing Android ID lookup falls back to a random UUID, so a non-empty
        // value is always returned.
        val generated = kotlin.runCatching {
            getAndroidId(context)?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        }.onFailure {
            Timber.tag("EventInfoStore").w(it, "getAndroidId failed, fallback to random uuid")
        }.getOrElse { UUID.randomUUID().toString() }

        pm.constId = generated
        setId("const_uid", generated)
        Timber.tag("EventInfoStore").w("getOrCreateConstUid:generated=$generated")
        return generated
    }

    /**
     * Same order as getOrCreateConstUid, but with no Android ID step: memory, then persisted
     * uniqueId, then a new random UUID.
     */
    @Synchronized
    private fun getOrCreateUniqueUid(
        pm: PreferencesManager,
    ): String {
        getId("unique_uid")?.takeIf { it.isNotEmpty() }?.also { current ->
            if (pm.uniqueId != current) pm.uniqueId = current
            Timber.tag("EventInfoStore").w("getOrCreateUniqueUid:current=$current")
            return current
        }

        val stored = kotlin.runCatching { pm.uniqueId ?: "" }.getOrDefault("").takeIf { it.isNotEmpty() }

        if (stored != null) {
            setId("unique_uid", stored)
            Timber.tag("EventInfoStore").w("getOrCreateUniqueUid:stored=$stored")
            return stored
        }

        val generated = UUID.randomUUID().toString()
        pm.uniqueId = generated
        setId("unique_uid", generated)
        Timber.tag("EventInfoStore").w("getOrCreateUniqueUid:generated=$generated")
        return generated
    }

    /**
     * Gets or creates a constant UID for this device.
     * Prefers the Android ID and falls back to a random UUID.
     * 
     * @param context Application context
     * @return The generated or retrieved constant UID
     */
    fun getConstUid(context: Context): String {
        // Uses the cached or newly created manager, so it also works before initialize; the result
        // is kept in ids and goes into later events.
        val pm = getPreferencesManager(context)
        return getOrCreateConstUid(pm, context)
    }

    /**
     * Gets or creates a unique UID, generated as a random UUID when none is stored.
     * 
     * @param context Application context
     * @return The generated or retrieved unique UID
     */
    fun getUniqueUid(context: Context): String {
        // As with getConstUid, the result is kept under unique_uid in ids.
        val pm = getPreferencesManager(context)
        return getOrCreateUniqueUid(pm)
    }

    /**
     * Gets the Android ID for this device.
     * 
     * @param ctx Application context
     * @return Android ID as string
     */
    private fun getAndroidId(ctx: Context): String? {
        return Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Sets the current screen name for analytics tracking.
     * This is used to associate events with specific screens in the app.
     * 
     * @param screen Screen name or null to clear
     */
    fun setScreen(screen: String?) {
        // Null removes screen_name from the current map. The "main" default is used only when the
        // subject holds no value, so new events then carry no screen_name.
        if (screen == null) {
            setSupplementEventParams(getSupplementEventParams() - "screen_name")
        } else {
            setSupplementEventParams(getSupplementEventParams() + ("screen_name" to screen))
        }
    }
}
