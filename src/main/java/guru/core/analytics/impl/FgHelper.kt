/*
 * Measures foreground time and reports it as guru_engagement events. start marks the user active
 * and runs a 5-second tick on a scheduler shared by all instances. Each tick either saves the time
 * since the anchor to preferences, or, once that time reaches 60 seconds, logs it and moves the
 * anchor to now. stop logs the time since the anchor and cancels the tick. The first start also
 * logs the duration saved earlier plus the time since this object was created, so unreported time
 * carries across restarts.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.max

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber



internal class FgHelper(context: Context) {

    companion object {
        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        private const val FG_RECORD_INTERVAL_SECOND = 5L
        private const val FG_REPORT_INTERVAL_MILLIS = 60000L
    }

    private val preferencesManager by lazy { PreferencesManager.getInstance(context) }

    private val initialized = AtomicBoolean(false)
    private var disposable: Disposable? = null

    /**
     * Elapsed-realtime anchor of the last reported point; it is set at construction, so the first
     * ensureInitialized measures from creation.
     */
    private var latestActiveAt = AtomicLong(SystemClock.elapsedRealtime())

    /**
     * Active means a tick subscription exists; stop clears it.
     */
    private val isActive get() = disposable != null

    private fun logUserEngagement(duration: Long) {
        Timber.tag("FgHelper").w("[GURU ENGAGEMENT] duration: $duration")
        val sessionNumber = EventSink.fetchAndRefreshSessionNumber()
        val params = mapOf(
            "duration" to duration,
            "session_number" to sessionNumber,
        )
        // Logged with priority 0 options, and the same params go to the event handler.
        GuruAnalytics.INSTANCE.logEvent("guru_engagement", null, null, null, params, AnalyticsOptions(0))
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, params)
    }

    @Synchronized
    private fun refresh() {
        val now = SystemClock.elapsedRealtime()
        val intervalMillis = now - latestActiveAt.get()
        Timber.tag("FgHelper").d("refresh: $intervalMillis")
        // Below 60 s the running duration is persisted: for example, 45000 ms is stored, while
        // 61000 ms is logged and the stored value reset to 0.
        if (intervalMillis < FG_REPORT_INTERVAL_MILLIS) {
            preferencesManager.totalDurationFgEvent = intervalMillis
        } else {
            userEngagement(now)
        }
    }

    private fun userActive() {
        ensureInitialized()
        // A start while already active keeps the anchor, so the time since it is still counted.
        if (!isActive) latestActiveAt.set(SystemClock.elapsedRealtime())
        // Any previous tick is replaced, so only one timer calls refresh.
        disposable?.dispose()
        disposable = Flowable.interval(FG_RECORD_INTERVAL_SECOND, FG_RECORD_INTERVAL_SECOND, TimeUnit.SECONDS)
            .onBackpressureDrop()
            .subscribeOn(scheduler)
            .subscribe({
                refresh()
            }, {
                Timber.tag("FgHelper").e(it)
            })
        GuruAnalyticsAudit.fgHelperInitialized = true
    }

    private fun userEngagement(engagementMillis: Long) {
        if (!isActive) {
            Timber.tag("FgHelper").w("inactive fg helper")
            return
        }
        // The anchor moves to the given time even when nothing is logged; a gap that is not
        // positive is ignored.
        val lastMillis = latestActiveAt.getAndSet(engagementMillis)
        if (engagementMillis > lastMillis) {
            logUserEngagement(engagementMillis - lastMillis)
            preferencesManager.totalDurationFgEvent = 0
        }
    }

    @Synchronized
    private fun userInactive() {
        // Reports the tail since the last anchor before the tick is removed, because
        // userEngagement does nothing once inactive.
        userEngagement(SystemClock.elapsedRealtime())
        disposable?.dispose()
        disposable = null
    }

    // Runs once: logs the stored foreground duration plus the time since creation
    internal fun ensureInitialized() {
        if (initialized.compareAndSet(false, true)) {
            val now = SystemClock.elapsedRealtime()
            // At least 1 ms is counted: with 12000 ms stored and 300 ms since creation the event
            // reports 12300, and with 0 stored it still reports 1.
            val duration = max(1, now - latestActiveAt.getAndSet(now))
            val durationFg = preferencesManager.totalDurationFgEvent + duration
            preferencesManager.totalDurationFgEvent = 0
            if (durationFg > 0) {
                logUserEngagement(durationFg)
            }
        }
    }

    fun start() = userActive()

    fun stop() = userInactive()

}
