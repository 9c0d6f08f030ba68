/*
 * Stores-and-forwards analytics events: it purges expired rows, reports a session_active event,
 * then on a timed or forced trigger uploads pending database events through GuruRepository and
 * deletes them once sent. start() runs the setup once per instance, and after the optional start
 * delay it subscribes the trigger pipeline in pollEvents. Each trigger picks batch mode
 * (uploadEvents, which loads, splits and uploads in parallel chunks) or serial mode
 * (uploadEventsSerially, which walks batches from a persisted timestamp cursor and retries HTTP
 * 405/406). Database steps run on the single-thread dbScheduler and the pipeline runs on the
 * second single-thread scheduler. Upload, delete and total counters are shared through
 * PreferencesManager and GuruAnalyticsAudit.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.Connectivity
import guru.core.analytics.utils.DateTimeUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import retrofit2.HttpException
import timber.log.Timber

/**
 * batchLimit caps both the rows loaded per serial batch and the size of each request chunk in
 * batch mode. uploadPeriodInSeconds is both the poll interval and the serial retry delay.
 * eventExpiredInDays sets the purge cutoff in validateEvents.
 */
internal class EventEngine(
    private val context: Context,
    internal val batchLimit: Int = DEFAULT_BATCH_LIMIT,
    private val uploadPeriodInSeconds: Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
    private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
    private val guruRepository: GuruRepository
) {
    companion object {
        const val DEFAULT_BATCH_LIMIT: Int = 25
        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS: Long = 45
        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7

        /**
         * Fifteen minutes in milliseconds: 1000 * 60 * 15 = 900000.
         */
        const val SESSION_ACTIVE_INTERVAL = 1000 * 60 * 15
        /**
         * Becomes true only after a session_active upload succeeds. While it is false, a failed
         * attempt schedules ActiveWorker.
         */
        @Volatile
        var sessionActivated: Boolean = false

        /**
         * Both executors are single-threaded and live in the companion, so every instance shares
         * them and the work on each runs strictly in submission order.
         */
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        private val dbScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        private const val TAG = "UploadEvents"
        private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        fun logInfo(message: String, vararg args: Any?) {
            if (GuruAnalytics.INSTANCE.isDebug()) Timber.tag(TAG).i(message, *args)
        }

        fun logDebug(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) Timber.tag(TAG).d(message, *args)
        }

        @Synchronized
        fun logEvent(eventEntity: EventEntity) {
            // Writes one line shaped as [formatted at] name json at PersistentTree.PRIORITY_EVENT.
            // Unlike logInfo and logDebug, this line does not check the debug flag itself.
            Timber.log(PersistentTree.PRIORITY_EVENT, "[${dateTimeFormatter.format(eventEntity.at)}] ${eventEntity.event} ${eventEntity.json}")
        }
    }

    internal val started: AtomicBoolean = AtomicBoolean(false)
    internal var latestValidActionTs: Long = 0L
    private val compositeDisposable = CompositeDisposable()
    private var enableUpload: Boolean = true
    private val lifecycleMonitor = AppLifecycleMonitor(context)
    private val preferencesManager: PreferencesManager by lazy { PreferencesManager.getInstance(context) }
    private val connectivity: Connectivity by lazy { Connectivity.of(context) }
    internal var useSerialUpload: Boolean = false

    /**
     * Uses KEEP, so while unique work named WORKER_NAME is still pending a new request is dropped
     * and repeated calls do not stack workers. The worker waits for a connected network and 5
     * seconds, then backs off linearly from 1 minute.
     */
    private fun dispatchActiveWorker() {
        Timber.e("dispatchActiveWorker...")
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val request = OneTimeWorkRequest
            .Builder(ActiveWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
            .addTag(ActiveWorker.WORKER_TAG)
            .setConstraints(constraints)
            .setInitialDelay(5, TimeUnit.SECONDS)
            .build()
        try {
            WorkManager.getInstance(context).enqueueUniqueWork(ActiveWorker.WORKER_NAME, ExistingWorkPolicy.KEEP, request)
        } catch (e: Throwable) {
            // Enqueue failures are only logged, so a caller such as start() continues.
            Timber.tag("EventEngine").i("dispatchActiveWorker error: $e")
        }
    }

    /**
     * Sends the session_active event straight to the repository without storing it in the
     * database. Missing uid or firebaseId values are sent as empty strings.
     */
    private fun logSessionActive() {
        val uid = EventInfoStore.getId("uid")
        val fid = EventInfoStore.getId("firebaseId")
        val event = EventInfoStore.deriveEvent(
            EventItem(
                "session_active", "success", params = mapOf(
                    "uploaded" to GuruAnalyticsAudit.uploaded,
                    "total" to GuruAnalyticsAudit.total,
                    "uid" to uid.orEmpty(),
                    "fid" to fid.orEmpty(),
                    "method" to "start",
                    "server" to GuruAnalyticsAudit.serverIp
                )
            ), 5
        )
        // Errors are mapped to false inside the chain, so the subscribe error callback only sees
        // failures raised by the callbacks themselves.
        guruRepository.uploadEvents(ApiParamUtils.generateApiParam(listOf(event)))
            .map { true }
            .doOnSuccess {
                Timber.i("active success! $it")
                logEvent(event)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_SESSION_ACTIVE)
                sessionActivated = true
            }
            .onErrorReturn { t: Throwable ->
                Timber.e("active error! $t")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_SESSION_START_ERROR, t.message)
                // Only schedules the background retry if no earlier activation succeeded.
                if (!sessionActivated) dispatchActiveWorker()
                false
            }.subscribeOn(Schedulers.io())
            .subscribe({

            }) { it ->
                logInfo("logSessionActive stream error: $it")
            }
    }

    /**
     * combineLatest emits only after both sources have produced one item. Interval ticks (the
     * first after 5 s, then every uploadPeriodInSeconds) therefore do nothing until forceFlowable
     * emits once. After that, each tick or force signal evaluates the upload condition again.
     */
    private fun pollEvents() {
        logDebug("pollEvents()!! $uploadPeriodInSeconds $batchLimit")
        compositeDisposable.add(
            Flowable.combineLatest(
                Flowable.interval(5L, uploadPeriodInSeconds, TimeUnit.SECONDS).onBackpressureDrop(),
                EventSink.forceFlowable.map { logDebug("Force Trigger: $it") },
            ) { _: Long, _: Unit ->
                val networkAvailable = try {
                    connectivity.isNetworkAvailable()
                } catch (t: Throwable) {
                    // If the availability check throws, the last known value stored in the audit
                    // is reused.
                    logInfo("networkAvailable error: $t")
                    GuruAnalyticsAudit.networkAvailable
                }

                GuruAnalyticsAudit.networkAvailable = networkAvailable

                // With 3 of 10 session events uploaded, rate is 0.3. If sessionTotal is 0, the
                // float division yields NaN or Infinity rather than throwing.
                val rate = GuruAnalyticsAudit.sessionUploaded.toFloat() / GuruAnalyticsAudit.sessionTotal.toFloat()
                // ignoreAvailable only feeds the debug log below. The emitted value depends solely
                // on enableUpload and networkAvailable.
                val ignoreAvailable = !GuruAnalyticsAudit.uploadReady && rate < 0.6

                logDebug(
                    "enableUpload:$enableUpload && (network:$networkAvailable || ignoreAvailable: ($ignoreAvailable)[uploaded(${GuruAnalyticsAudit.uploaded}) / total(${GuruAnalyticsAudit.total}) = $rate])"
                )

                // True lets this trigger start an upload cycle. onBackpressureDrop discards
                // triggers that arrive while concatMap has no demand, so slow uploads do not queue
                // up extra cycles.
                enableUpload && networkAvailable
            }.onBackpressureDrop().filter { uploadable -> uploadable }
                .concatMap {
                    (if (useSerialUpload) {
                        logDebug("pollEvents: use serial upload (uploadEventsSerially)")
                        uploadEventsSerially()
                    } else {
                        logDebug("pollEvents: use batch upload (uploadEvents)")
                        uploadEvents(batchLimit)
                    }).onErrorResumeNext {
                        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
                        logInfo("pollEvents upload error: $it")
                        Flowable.empty()
                    }
                }
                .subscribe({

                }) {
                    // Reached only for errors outside the per-cycle recovery, and it ends polling
                    // for this subscription.
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
                    logInfo("pollEvents stream error: $it")
                }
        )
    }

    /**
     * Runs the expiry purge once at start. validateEvents already maps failures to (-1, -1), so
     * the empty error callback only catches failures in the success logging.
     */
    private fun prepare() {
        compositeDisposable.add(
            validateEvents()
                .subscribe(
                    { Timber.d("validateEvents deleted:${it.first} reset:${it.second}") },
                    { }
                )
        )
    }

    /**
     * Only an HttpException whose code() is 405 or 406 qualifies. Any other error type gives a null code
     * and returns false.
     */
    private fun shouldRetryAfterUploadPeriod(error: Throwable): Boolean {
        val code = (error as? HttpException)?.code()
        return code == 405 || code == 406
    }

    internal fun uploadEvents(count: Int): Flowable<List<EventEntity>> {
        // mark event records which we need to mark as state 'uploading' first!
        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        // Once this is set, pollEvents' ignoreAvailable evaluates to false.
        GuruAnalyticsAudit.uploadReady = true
        logDebug("uploadEvents: $count")
        return Flowable.just(count)
            .map {
                // Per the note above, rows loaded here are marked as uploading, so concurrent
                // cycles do not pick them up again.
                eventDao.loadAndMarkUploadEvents(it)
            }.onErrorReturn {
                // If the first load throws, it is tried once more with batchLimit. If that also
                // fails, the first error's message is reported and an empty list is returned,
                // which the filter below stops.
                try {
                    eventDao.loadAndMarkUploadEvents(batchLimit)
                } catch (t: Throwable) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_LOAD_MARK, it.message)
                    emptyList<EventEntity>()
                }
            }.filter { it.isNotEmpty() }
            .subscribeOn(dbScheduler)
            .observeOn(scheduler)
            .concatMap { list -> splitEntities(list) }
            .flatMapSingle { uploadEventsInternal(it) }
            .filter { it.isNotEmpty() }
            .doOnNext { events ->
                eventDao.deleteEvents(events)
                if (GuruAnalytics.INSTANCE.isDebug()) for (it in events) logEvent(it)
            }
    }

    /**
     * The defer re-reads the cursor on every subscription. A null or negative stored value starts
     * from 0.
     */
    internal fun uploadEventsSerially(): Flowable<List<EventEntity>> {
        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        GuruAnalyticsAudit.uploadReady = true
        logDebug("uploadEventsSerially: $batchLimit")
        return Flowable.defer {
            val ts = (preferencesManager.latestUploadedTs ?: 0L).coerceAtLeast(0L)
            logDebug("uploadEventsSerially: load batch from ts=$ts")
            val events = try {
                // A failed load is reported and treated as no events, which ends the current
                // cycle.
                eventDao.getEventsByAt(batchLimit, ts)
            } catch (t: Throwable) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_LOAD_MARK, t.message)
                emptyList<EventEntity>()
            }
            if (events.isEmpty()) {
                logDebug("uploadEventsSerially: no events, finish current cycle")
                Flowable.empty()
            } else {
                logDebug("uploadEventsSerially: loaded ${events.size} events, start upload")
                // Rows are marked uploading before the request. On a non-retried error the stream
                // fails without moving the cursor and pollEvents' recovery ends the cycle.
                eventDao.updateEventUploading(events)
                uploadSerialBatch(events)
                    .toFlowable()
                    .doOnNext { uploaded ->
                        val lastTs = uploaded.lastOrNull()?.at ?: 0L
                        // The cursor and the deletion advance only when the last uploaded event
                        // has a positive at. An empty list or an at of 0 leaves both unchanged.
                        if (lastTs > 0L) {
                            preferencesManager.latestUploadedTs = lastTs
                            eventDao.deleteEvents(lastTs + 1)
                        }
                        logDebug("uploadEventsSerially: uploaded=${uploaded.size}, lastTs=$lastTs, continue next batch")
                        if (GuruAnalytics.INSTANCE.isDebug()) for (it in uploaded) logEvent(it)
                    }
                    .concatWith(
                        Flowable.defer { uploadEventsSerially() })
            }
        }.subscribeOn(dbScheduler).observeOn(scheduler)
    }

    /**
     * Splits into ceil(total / batchLimit) consecutive slices. For example, 60 rows with
     * batchLimit 25 give 3 slices: [0,25), [25,50) and [50,60). An empty list gives no slices.
     */
    private fun splitEntities(entityList: List<EventEntity>): Flowable<List<EventEntity>> {
        val total = entityList.size
        val splits = kotlin.math.ceil(total.toDouble() / batchLimit).toInt()
        val list = ArrayList<List<EventEntity>>(splits)
        for (i in 0 until splits) {
            list += entityList.subList(i * batchLimit, total.coerceAtMost((i + 1) * batchLimit))
        }
        return Flowable.fromIterable(list)
    }

    /**
     * On success, it adds list.size to the persisted uploaded count (null counts as 0), updates
     * the audit, notifies and stamps latestValidActionTs. On failure, it returns the rows to their
     * default state via updateEventDefault so a later cycle can load them again. It emits an empty
     * list, so the caller skips deletion.
     */
    private fun uploadEventsInternal(list: List<EventEntity>): Single<List<EventEntity>> {
        val param = ApiParamUtils.generateApiParam(list)
        return guruRepository.uploadEvents(param)
            .map { true }
            .observeOn(dbScheduler)
            .doOnSuccess {
                val uploadedCount = (preferencesManager.eventCountUploaded ?: 0) + list.size
                preferencesManager.eventCountUploaded = uploadedCount
                GuruAnalyticsAudit.uploaded = uploadedCount
                GuruAnalyticsAudit.sessionUploaded += list.size
                val extMap = mapOf(
                    "count" to list.size,
                    "eventNames" to list.joinToString(",") { it.event },
                    "allUploadedCount" to preferencesManager.eventCountUploaded
                )
                logDebug("uploadEvents success: $extMap")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, extMap)
                latestValidActionTs = SystemClock.elapsedRealtime()
            }.onErrorReturn {
                GuruAnalyticsDatabase.getInstance().eventDao().updateEventDefault(list)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
                false
            }.map {
                if (it) list else emptyList()
            }
    }

    /**
     * Unlike uploadEventsInternal, failures are not swallowed here. They reach
     * uploadEventsSerially's caller after the retry rules below.
     */
    private fun uploadSerialBatch(list: List<EventEntity>): Single<List<EventEntity>> {
        val param = ApiParamUtils.generateApiParam(list)
        return guruRepository.uploadEvents(param)
            .doOnSubscribe {
                logDebug("uploadEventsSerially: request start, count=${list.size}")
            }
            .doOnError {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
                val code = (it as? HttpException)?.code()
                if (code == 405 || code == 406) {
                    logDebug("uploadEventsSerially error http:$code, retry in ${uploadPeriodInSeconds}s")
                }
            }
            .retryWhen { errors ->
                errors.flatMap {
                    when {
                        shouldRetryAfterUploadPeriod(it) -> {
                            logDebug("uploadEventsSerially: retry in ${uploadPeriodInSeconds}s for http:${(it as? HttpException)?.code()}")
                            Flowable.timer(uploadPeriodInSeconds, TimeUnit.SECONDS, dbScheduler)
                        }

                        else -> {
                            logDebug("uploadEventsSerially: no retry for error=$it")
                            Flowable.error(it)
                        }
                    }
                }

            }
            .observeOn(dbScheduler)
            .doOnSuccess {
                logDebug("uploadEventsSerially: request success, count=${list.size}")
                val uploadedCount = (preferencesManager.eventCountUploaded ?: 0) + list.size
                preferencesManager.eventCountUploaded = uploadedCount
                GuruAnalyticsAudit.uploaded = uploadedCount
                GuruAnalyticsAudit.sessionUploaded += list.size
                val extMap = mapOf(
                    "count" to list.size,
                    "eventNames" to list.joinToString(",") { it.event },
                    "allUploadedCount" to preferencesManager.eventCountUploaded
                )
                logDebug("uploadEventsSerially success: $extMap")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, extMap)
                latestValidActionTs = SystemClock.elapsedRealtime()
            }
            .map { list }
    }

    /**
     * The pair comes from deleteExpiredEvents. Only its first value, the deleted count, drives
     * counters and notifications, while prepare() logs the second value as reset.
     */
    internal fun validateEvents(): Single<Pair<Int, Int>> {
        return Single.create { emitter: SingleEmitter<Pair<Int, Int>> ->
            val now = DateTimeUtils.eventAt()
            // The 24L forces Long arithmetic, so large day counts do not overflow Int. With 7
            // days, the cutoff is now - 604800000 ms.
            val expiredBefore = now - eventExpiredInDays * 24L * 60 * 60 * 1000
            Timber.d("validateEvents $now $expiredBefore $eventExpiredInDays")
            val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
            val pair = eventDao.deleteExpiredEvents(expiredBefore)
            // Counters and the DELETE_EXPIRED notice are updated only when at least one row was
            // removed.
            if (pair.first > 0) {
                val deletedCount = (preferencesManager.eventCountDeleted ?: 0) + pair.first
                preferencesManager.eventCountDeleted = deletedCount
                GuruAnalyticsAudit.deleted = deletedCount
                GuruAnalyticsAudit.sessionDeleted += pair.first
                val props = mapOf(
                    "expiredCount" to pair.first,
                    "allDeleteCount" to preferencesManager.eventCountDeleted
                )
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.DELETE_EXPIRED, props)
            }
            emitter.onSuccess(pair)
        }.subscribeOn(dbScheduler).onErrorReturn {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DELETE_EXPIRED, it.message)
            return@onErrorReturn -1 to -1
        }
    }

    /**
     * Builds a new snapshot from the persisted counters on each read, treating missing values as
     * 0.
     */
    val eventsStatics: EventStatistic
        get() = EventStatistic(
            eventCountAll = preferencesManager.eventCountAll ?: 0,
            eventCountDeleted = preferencesManager.eventCountDeleted ?: 0,
            eventCountUploaded = preferencesManager.eventCountUploaded ?: 0
        )

    /**
     * Checked on each trigger in pollEvents, so this affects the next cycle and not an upload
     * already in flight.
     */
    fun setEnableUpload(enable: Boolean) {
        enableUpload = enable
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ENABLE_UPLOAD, mapOf("enable" to enable))
    }

    fun setUseSerialUpload(useSerialUpload: Boolean) {
        this.useSerialUpload = useSerialUpload
    }

    fun start(startUploadDelay: Long?) {
        // compareAndSet lets only the first call run the setup. Nothing here resets started, so
        // later calls do nothing.
        if (started.compareAndSet(false, true)) {
            AnchorAt.recordAt(AnchorAt.SESSION_START)

            // initial audit, db prepare, upload works, session configure
            prepare()

            // Bound before the isNetworkAvailable check below.
            connectivity.bind()

            lifecycleMonitor.setScreenContextBridge(
                (GuruAnalytics.INSTANCE as? GuruAnalyticsImpl)?.screenContextBridgeForLifecycle()
            )
            lifecycleMonitor.initialize()

            // Exceptions from the availability check or the session start are swallowed, so the
            // delayed work and the initialized flag still follow.
            try {
                if (connectivity.isNetworkAvailable()) {
                    logSessionActive()
                    logDebug("[1] session started!")
                } else {
                    dispatchActiveWorker()
                    logDebug("dispatchActiveWorker!")
                }
            } catch (e: Throwable) {
                logDebug("session started error!")
            }

            // Runs on the single upload scheduler after startUploadDelay seconds, or immediately
            // when it is null.
            scheduler.scheduleDirect({
                // event work: the upload trigger is subscribed before the held and startup
                // events force their uploads, so that those triggers are not lost
                startWork()
                EventSink.start()
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.STATE_START_WORK,
                    mapOf("startUploadDelayInSecond" to startUploadDelay)
                )
            }, startUploadDelay ?: 0L, TimeUnit.SECONDS)

            // Set right away, before the delayed upload work has run.
            GuruAnalyticsAudit.engineInitialized = true
        }
    }

    /**
     * Each call adds a new polling subscription to compositeDisposable.
     */
    private fun startWork() {
        Timber.d("startWork")
        pollEvents()
        Timber.d("UploadEventDaemon started!!")
    }

}
