/*
 * Funnels analytics events, user properties and SDK lifecycle events onto one background thread,
 * where each event becomes a database row and is counted. initialize must run first, because it
 * sets the preferences and connectivity handles that dispatch and the session counter read. Events
 * delivered before start are held in a queue along with a snapshot of supplement parameters. start
 * then logs session start, first open and init completion and drains that queue, all on the same
 * thread, so order is kept. Priority 0 events, every 32nd stored event and network changes push a
 * scene name into forceFlowable for an upload consumer.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.Connectivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.subjects.PublishSubject

import timber.log.Timber


data object EventSink {
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var connectivity: Connectivity
    private var currentSessionNumber: Int? = null
    private val forceTriggerSubject = PublishSubject.create<String>()
    private val pendingEvents = ConcurrentLinkedDeque<PendingEvent>()
    private val started = AtomicBoolean(false)
    /**
     * A single thread runs delivered tasks in submission order, so the started check, the pending
     * queue and start's drain never interleave.
     */
    private val deliverExecutor = Executors.newSingleThreadExecutor()
    /**
     * Holds the last reported network state so that only a change triggers an upload.
     */
    internal val latestNetworkAvailable = AtomicBoolean(false)
    /**
     * Formats a day as eight digits (year, month, day), used as the key that resets session
     * numbering.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    private fun deliver(runnable: Runnable) {
        deliverExecutor.execute(runnable)
    }

    /**
     * Persists the running total across launches, mirrors it into the audit counters and returns
     * the new value; a missing stored count starts from 0, so the first event returns 1.
     */
    private fun increaseEventCount() = ((preferencesManager.eventCountAll ?: 0) + 1).also {
        preferencesManager.eventCountAll = it
        GuruAnalyticsAudit.total = it
        GuruAnalyticsAudit.sessionTotal++
    }

    /**
     * Stores the event; priority 0 events and every 32nd event trigger a forced upload.
     *
     * @param item 事件实体
     * @param options 事件优先级
     */
    private fun dispatch(
        item: EventItem,
        options: AnalyticsOptions,
        elapsed: Long = 0L,
        supplementParams: Map<String, Any> = EventInfoStore.snapshotSupplementEventParams(),
    ) {
        val priority = options.priority
        // The supplement parameters default to a snapshot taken when dispatch is called; queued
        // events pass the snapshot taken when they were first delivered.
        val entity = EventInfoStore.deriveEvent(
            item,
            priority,
            elapsed = elapsed,
            supplementParams = supplementParams,
        )
        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        eventDao.addEvent(entity)
        val eventCountAll = increaseEventCount()
        // Priority 0 wins over the count check; otherwise `and` binds tighter than ==, so totals
        // of 31, 63, 95 and so on force an upload (63 and 0x1F is 31).
        if (priority == 0) {
            EventEngine.logInfo("EMERGENCE: ${item.eventName} forceUpload")
            forceUpload("EMERGENCE")
        } else if (eventCountAll and 0x1F == 31) {
            EventEngine.logInfo("Already delivered $eventCountAll events!! forceUpload")
            forceUpload("DELIVERED")
        }
    }

    private fun dispatchPendingEvent() {
        Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (pendingEvents.isNotEmpty()) {
            while (true) {
                // poll returns null once the queue is empty, which ends the loop; elapsed is the
                // current elapsedRealtime minus the entry's at value, so a late dispatch still
                // records how old the event is.
                val pendingEvent = pendingEvents.poll() ?: break
                dispatch(
                    pendingEvent.item,
                    pendingEvent.options,
                    SystemClock.elapsedRealtime() - pendingEvent.at,
                    supplementParams = pendingEvent.supplementParams,
                )
            }
        }
    }

    private fun logFirstOpen() {
        // A null or false flag skips the event; the flag is cleared after the row is stored, so
        // later starts do not log it again.
        if (preferencesManager.isFirstOpen == true) {
            val item = EventItem("first_open")
            dispatch(
                item,
                AnalyticsOptions(0),
                elapsed = AnchorAt.elapsedAt(AnchorAt.SESSION_START)
            )
            preferencesManager.isFirstOpen = false
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FIRST_OPEN)
        }
    }


    private fun logSdkInit(host: String) {
        // Runs on the delivery thread but calls dispatch directly instead of checking started, so
        // the init-start event is stored ahead of any events still pending.
        deliver {
            dispatch(
                EventItem(
                    eventName = "guru_sdk_init_start",
                    params = mapOf(
                        "host" to host,
                        "total_events" to GuruAnalyticsAudit.total,
                        "deleted_events" to GuruAnalyticsAudit.deleted,
                        "uploaded_events" to GuruAnalyticsAudit.uploaded
                    )
                ),
                AnalyticsOptions(0),
                elapsed = AnchorAt.elapsedAt(AnchorAt.SDK_INIT)
            )
        }
    }

    private fun logSdkInitCompleted() {
        dispatch(
            EventItem(
                eventName = "guru_sdk_init_complete",
                params = mapOf(
                    "duration" to AnchorAt.diffAt(
                        AnchorAt.SDK_INIT,
                        AnchorAt.SDK_INIT_COMPLETED
                    ), "result" to "success"
                )
            ),
            AnalyticsOptions(0),
            elapsed = AnchorAt.elapsedAt(AnchorAt.SDK_INIT_COMPLETED)
        )
    }

    private fun logSessionStart() {
        val sessionNumber = fetchAndRefreshSessionNumber()
        dispatch(
            EventItem(
                eventName = "session_start",
                params = mapOf("session_number" to sessionNumber)
            ),
            AnalyticsOptions(0),
            elapsed = AnchorAt.elapsedAt(AnchorAt.SESSION_START)
        )
    }

    /**
     * Returns the number cached for this process after the first call. Otherwise it uses the
     * stored count plus one when the stored date is today, or 1 on a new day or when no date is
     * stored, and saves both. Example: stored date is today with count 3, so it returns 4, and
     * every later call in this process also returns 4.
     */
    internal fun fetchAndRefreshSessionNumber(): Int {
        var currentSessionNumber = this.currentSessionNumber
        if (currentSessionNumber != null) {
            return currentSessionNumber
        }
        val sessionDate = preferencesManager.sessionDate ?: ""
        val todayDate = dateFormat.format(Date())
        currentSessionNumber = if (sessionDate != todayDate) {
            preferencesManager.sessionDate = todayDate
            1
        } else {
            (preferencesManager.sessionCount ?: 0) + 1
        }
        preferencesManager.sessionCount = currentSessionNumber
        this.currentSessionNumber = currentSessionNumber
        return currentSessionNumber
    }

    fun deliverEvent(
        item: EventItem,
        options: AnalyticsOptions,
    ) {
        deliver {
            // Before start, the event is queued with supplement parameters captured now, so it
            // carries the values current at delivery rather than at drain time.
            if (started.get()) {
                Timber.d("EventDispatcher deliverEvent!")
                dispatch(item, options)
            } else {
                Timber.d("EventDispatcher deliverEvent pending!")
                val supplementParams = EventInfoStore.snapshotSupplementEventParams()
                pendingEvents.offer(
                    PendingEvent(
                        item,
                        options,
                        supplementParams,
                    )
                )
            }
        }
    }

    fun deliverProperty(
        name: String,
        value: String
    ) {
        deliver { EventInfoStore.setUserProperty(name, value) }
    }

    fun removeProperties(keys: Set<String>) {
        deliver {
            EventInfoStore.removeUserProperties(keys)
        }
    }

    internal fun deliverScreenViewEvent(
        transition: ScreenContextManager.ScreenTransition,
        options: AnalyticsOptions = AnalyticsOptions(),
    ) {
        // Builds the screen-view event from the transition and sends it through the same started
        // check as other events.
        deliverEvent(ScreenViewEventFactory.create(transition), options)
    }

    fun initialize(context: Context, host: String) {
        // These lateinit handles must be set before any dispatch or session-number call, because
        // both read preferencesManager.
        preferencesManager = PreferencesManager.getInstance(context)
        connectivity = Connectivity.of(context)
        logSdkInit(host)

        val networkAvailableFlowable = connectivity.getNetworkAvailableFlowable()
        networkAvailableFlowable.subscribe { available ->
            if (!latestNetworkAvailable.getAndSet(available) == available) {
                Timber.d("Network available: $available")
                forceUpload("NETWORK_AVAILABLE")
            }
        }
    }

    fun start() {
        deliver {
            // compareAndSet makes a repeated start do nothing; the three lifecycle events are
            // stored before the drained pending events.
            if (started.compareAndSet(false, true)) {
                Timber.d("EventDispatcher started!")
                logSessionStart()
                logFirstOpen()
                logSdkInitCompleted()

                dispatchPendingEvent()

                GuruAnalyticsAudit.eventDispatcherStarted = true
            }
        }
    }

    /**
     * The scene reaches only current subscribers, because a PublishSubject does not replay earlier
     * items.
     */
    fun forceUpload(scene: String = "unknown") {
        forceTriggerSubject.onNext(scene)
    }

    /**
     * Each read wraps the same subject; with DROP, triggers that arrive while the downstream has
     * no outstanding request are discarded.
     */
    val forceFlowable: Flowable<String>
        get() = forceTriggerSubject.toFlowable(BackpressureStrategy.DROP)
}
