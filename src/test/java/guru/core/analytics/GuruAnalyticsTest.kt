/*
 * Tests the library end to end on one GuruAnalytics instance, built by the first setUp against the
 * local EventCollector after events and a foreground duration are seeded. Companion helpers parse
 * what the collector received, read parameter values, poll with a deadline while idling the main
 * looper, and read stored events; both other analytics tests import them. Each test logs events or
 * drives the lifecycle, screen, DNS and worker paths, then waits for the effects on the collector,
 * the database or the status calls.
 */
package guru.core.analytics

import android.app.Activity
import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import collector.EventCollector
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.impl.AnalyticsWorker
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The library as one app process runs it: built once (the first test's Application) against the
 * collector stand-in, with Cronet on; the tests share it.
 */
@RunWith(RobolectricTestRunner::class)
class GuruAnalyticsTest {
    companion object {
        val collector = EventCollector()
        /**
         * Collects every code the event handler reports; once it is non-empty, setUp treats the
         * shared build as done.
         */
        val codes = CopyOnWriteArrayList<Int>()
        lateinit var app: Application
        lateinit var analytics: GuruAnalytics

        /** Every event the collector received, oldest first. */
        fun received(): List<JsonObject> = collector.batches().flatMap { batch ->
            JsonParser.parseString(batch.body).asJsonObject["events"].asJsonArray.map { it.asJsonObject }
        }

        fun received(name: String) = received().filter { it["event"].asString == name }

        /**
         * Each parameter is an object with a single entry, whose value is returned as a string
         * whatever its key; a logged value of 3 comes back as "3".
         */
        fun param(event: JsonObject, key: String) = event["param"].asJsonObject[key].asJsonObject.entrySet().first().value.asString

        /** Waits for cond; with force, asks for an upload on each try (as the host may). */
        fun await(what: String, force: Boolean = false, cond: () -> Boolean) {
            // The deadline is 20 s after the call; with 100 ms sleeps that allows about 200 polls
            // before the AssertionError, which lists every body received.
            val end = System.currentTimeMillis() + 20_000
            while (!cond()) {
                if (force) GuruAnalytics.INSTANCE.forceUpload("test")
                // Robolectric runs main-looper work only when idled, so each poll lets the
                // library's main-thread callbacks run.
                shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what; received ${collector.bodies()}")
                Thread.sleep(100)
            }
        }

        fun storedEvents(): List<EventEntity> = GuruAnalyticsDatabase.getInstance().eventDao().getEventsByAt(1000, 0)
    }

    @Before
    fun setUp() {
        // A device with a removable SD card mounted: the logs stay in internal storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true)
        // The storage settings above apply to every test; the rest of setUp runs only until the
        // event handler has reported a code.
        if (codes.isNotEmpty()) return
        // The host app's startup: WorkManager and ProcessLifecycleOwner, then its Activity.
        app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Left from an earlier run: events of 8 and 5 days ago, and 42 s of foreground time.
        GuruAnalyticsDatabase.initialize(app)
        // One day is 86 400 000 ms, so old_event's at moves back 8 days and recent_event's moves
        // back 5 days before each is added.
        val day = 24 * 3600_000L
        for ((name, age) in listOf("old_event" to 8, "recent_event" to 5)) {
            val event = EventInfoStore.deriveEvent(EventItem(name))
            GuruAnalyticsDatabase.getInstance().eventDao().addEvent(event.copy(at = event.at - age * day))
        }
        PreferencesManager.getInstance(app).totalDurationFgEvent = 42_000
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        analytics = GuruAnalytics.Builder(activity, "1.2.3")
            .setBatchLimit(10)
            .setUploadPeriodInSeconds(60)
            .setStartUploadDelayInSecond(0)
            .setEventExpiredInDays(3)
            .setUploadEventBaseUrl(collector.baseUrl())
            .setXAppId("app-1")
            .setXDeviceInfo("dev-info")
            .isInitPeriodicWork(true)
            .isEnableCronet(true)
            .setEventHandlerCallback { code, _ -> codes += code }
            .build()
        // setUp returns only after the start events reach the collector, so tests read them
        // without waiting.
        await("start events") { received("session_start").isNotEmpty() && received("session_active").isNotEmpty() }
    }

    @Test
    fun startLogsSessionEventsOnceAndDeletesExpiredOnes() {
        // Each of these events appears exactly once, although every test ran setUp, because the
        // library was built only once.
        for (name in listOf("guru_sdk_init_start", "guru_sdk_init_complete", "first_open")) assertEquals(name, 1, received(name).size)
        assertEquals("127.0.0.1", param(received("guru_sdk_init_start").single(), "host"))
        assertEquals("1", param(received("session_start").single(), "session_number"))
        assertEquals("start", param(received("session_active").single(), "method"))
        // Expiry at 3 days is raised to 7.
        assertTrue(received("old_event").isEmpty() && storedEvents().none { it.event == "old_event" })
        assertEquals(1, received("recent_event").size)
        // The codes are checked only for presence, in any order and among others.
        assertTrue(codes.containsAll(listOf(1, 2, 12, 13, 1004)))
    }

    @Test
    fun loggedEventIsUploadedGzippedWithIdsAndDeleted() {
        analytics.setUid("u-1")
        analytics.setAdId("ad-1")
        analytics.setUserProperty("level", "7")
        // The null value for n must be dropped from param, and the number 3 must arrive as the
        // string "3".
        analytics.logEvent("level_up", "cat", "item", 3, mapOf("k" to "v", "n" to null), AnalyticsOptions(0))
        await("level_up") { received("level_up").isNotEmpty() }

        val batch = collector.batches().first { it.body.contains("level_up") }
        assertEquals("app-1", batch.headers.getFirst("X-APP-ID"))
        assertEquals("dev-info", batch.headers.getFirst("X-DEVICE-INFO"))
        assertEquals("event", batch.headers.getFirst("x_event_type"))
        val event = received("level_up").single()
        val ids = event["ids"].asJsonObject
        assertEquals("u-1", ids["uid"].asString)
        assertEquals("ad-1", ids["adId"].asString)
        assertEquals(analytics.getConstUid(app), ids["const_uid"].asString)
        assertEquals(analytics.getUniqueUid(app), ids["unique_uid"].asString)
        assertEquals("7", event["properties"].asJsonObject["level"].asString)
        assertEquals("cronet", event["properties"].asJsonObject["guru_anm"].asString)
        assertEquals("cat", param(event, "item_category"))
        assertEquals("3", param(event, "value"))
        assertFalse(event["param"].asJsonObject.has("n"))
        // Receiving level_up does not show that its row is gone, so the store is polled
        // separately.
        await("deleted") { storedEvents().none { it.event == "level_up" } }
    }

    @Test
    fun failedUploadKeepsEventsUntilAnUploadSucceeds() {
        val failing = MockWebServer()
        failing.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        analytics.setUploadEventBaseUrl(app, failing.url("/").toString())
        analytics.logEvent("kept_event", options = AnalyticsOptions(0))
        // Waits until at least one request has been refused while kept_event is still stored with
        // state 0.
        await("500") { failing.requestCount > 0 && storedEvents().any { it.event == "kept_event" && it.state == 0 } }
        assertTrue(codes.contains(14))

        analytics.setUploadEventBaseUrl(app, collector.baseUrl())
        analytics.logEvent("next_event", options = AnalyticsOptions(0))
        // Logging next_event after switching back to the collector starts uploads; the wait holds
        // until kept_event is also received and removed.
        await("retried") { received("kept_event").isNotEmpty() && storedEvents().none { it.event == "kept_event" } }
        failing.shutdown()
    }

    @Test
    fun customDnsFallsBackToItsAddressesWhenGoogleDnsAnswersAnError() {
        val google = MockWebServer().apply { enqueue(MockResponse().setResponseCode(503)) }
        val dns = CustomDns(app, listOf("127.0.0.1"))
        val retrofit = Retrofit.Builder().baseUrl(google.url("/")).addConverterFactory(GsonConverterFactory.create()).build()
        // googleDnsApi is private, so reflection replaces it with one whose Retrofit targets the
        // server that answers 503 once.
        CustomDns::class.java.getDeclaredField("googleDnsApi").apply { isAccessible = true }.set(dns, GoogleDnsApi.Creator.newInstance(retrofit))
        assertEquals("[/127.0.0.1]", dns.lookup("collector.invalid").toString())
        // Exactly one query reached the server, so the 503 was not retried.
        assertEquals(1, google.requestCount)
        google.shutdown()
    }

    @Test
    fun foregroundTimeIsLoggedAsEngagement() {
        // The 42 s left from the last run, reported at start.
        assertTrue(param(received("guru_engagement").first(), "duration").toLong() >= 42_000)
        // 30 s in the foreground, then the app goes to the background.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        // The cast to LifecycleRegistry lets the test deliver ON_PAUSE as the process going to the
        // background.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        await("engagement") { received("guru_engagement").size == 2 }
        // Of the 30 000 ms advanced, the second duration must report at least 25 000; if it does
        // not, the message lists every engagement event.
        assertTrue(received("guru_engagement").toString(), param(received("guru_engagement")[1], "duration").toLong() >= 25_000)
        // Moving the process back to the foreground leaves the shared lifecycle as the following
        // tests expect it.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    @Test
    fun screensAreLoggedAndStampLaterEvents() {
        val first = received("screen_view").first()
        // The first screen_view comes from the Activity built in setUp and is named by its class,
        // with none as the previous screen.
        assertEquals("Activity", param(first, "screen_name"))
        assertEquals("none", param(first, "from_screen"))

        analytics.setScreen("shop")
        analytics.logEvent("buy", options = AnalyticsOptions(0))
        await("buy") { received("buy").isNotEmpty() }
        val view = received("screen_view").last()
        assertEquals("shop", param(view, "screen_name"))
        assertEquals("Activity", param(view, "from_screen"))
        // An event logged after setScreen carries the current screen name in its own param.
        assertEquals("shop", param(received("buy").single(), "screen_name"))
    }

    @Test
    fun periodicWorkIsScheduledAndItsRunUploads() {
        // Because the builder set isInitPeriodicWork(true), a unique job named AnalyticsUploader
        // must be waiting.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AnalyticsUploader").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        // The event is logged without options, so only its arrival in the store is awaited before
        // the worker is run directly.
        analytics.logEvent("worker_event")
        await("stored") { storedEvents().any { it.event == "worker_event" } }
        val worker = TestListenableWorkerBuilder.from(app, AnalyticsWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        await("worker upload") { received("worker_event").isNotEmpty() }
    }

    @Test
    fun statusCallsReportCountsAuditIdsPropertiesAndLogs() {
        // force keeps asking for uploads until uploaded reaches the count of all events, so the
        // audit then reports a settled figure.
        await("counts", force = true) { analytics.eventsStatics.let { it.eventCountUploaded > 0 && it.eventCountUploaded >= it.eventCountAll } }
        val audit = JsonParser.parseString(analytics.snapshotAnalyticsAudit()).asJsonObject
        assertTrue(audit["initialized"].asBoolean)
        assertEquals(analytics.eventsStatics.eventCountUploaded, audit["uploaded"].asInt)

        analytics.setUserProperty("tmp", "x")
        analytics.removeUserProperty("tmp")
        analytics.setUserProperty("keep", "y")
        // Once keep is visible, tmp must already be absent, because it was removed before keep was
        // set.
        await("properties") { analytics.peakUserProperties()["keep"] == "y" }
        assertNull(analytics.peakUserProperties()["tmp"])

        analytics.clearStatistic(app)
        assertEquals(0, analytics.eventsStatics.eventCountAll)

        val zip = analytics.zipLogs(app)
        assertNotNull(zip)
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        // The archive must hold at least one entry whose name starts with main.log and one whose
        // name starts with event.dat.
        assertTrue(names.toString(), names.any { it.startsWith("main.log") } && names.any { it.startsWith("event.dat") })
    }
}
