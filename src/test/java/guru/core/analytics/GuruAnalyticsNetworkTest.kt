/*
 * Builds GuruAnalytics once for the class, with no active network and with the collector addressed
 * by a host name plus an upload IP list. Three paths are then checked: an event logged offline
 * waits until a network callback reports connectivity, session_active is uploaded by a unique
 * WorkManager job, and a serial upload answered 405 is not repeated within two seconds. The
 * companion keeps the application, the shadowed ConnectivityManager and the built instance across
 * tests.
 */
package guru.core.analytics

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import guru.core.analytics.GuruAnalyticsTest.Companion.await
import guru.core.analytics.GuruAnalyticsTest.Companion.collector
import guru.core.analytics.GuruAnalyticsTest.Companion.param
import guru.core.analytics.GuruAnalyticsTest.Companion.received
import guru.core.analytics.data.api.AnalyticsApi
import guru.core.analytics.data.api.DefaultGuruRepository
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.impl.ActiveWorker
import guru.core.analytics.impl.EventEngine
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

/**
 * The library started offline, in serial upload mode, with static DNS mapping the collector's
 * host name to the upload IP list.
 */
@RunWith(RobolectricTestRunner::class)
class GuruAnalyticsNetworkTest {
    companion object {
        lateinit var app: Application
        lateinit var connectivity: ConnectivityManager
        var analytics: GuruAnalytics? = null
    }

    @Before
    fun setUp() {
        // The companion outlives each test, so only the first setUp builds the library; later
        // tests reuse its instance and app.
        if (analytics != null) return
        app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // A null active network makes the device look offline from the moment the library is
        // built.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        analytics = GuruAnalytics.Builder(activity, "1.2.3")
            .setStartUploadDelayInSecond(0)
            .setUploadEventBaseUrl(collector.baseUrl().replace("127.0.0.1", "collector.test"))
            .setDnsMode(2)
            .setUploadIpAddress(listOf("127.0.0.1"))
            .setSerialUpload(true)
            .isInitPeriodicWork(false)
            .build()
    }

    @Test
    fun nothingIsUploadedOfflineAndTheNetworkReturningForcesAnUpload() {
        analytics!!.logEvent("offline_event", options = AnalyticsOptions(0))
        Thread.sleep(6_000) // past the first upload tick
        assertTrue(received("offline_event").isEmpty())

        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        // The active network already reads as connected Wi-Fi when every registered callback is
        // handed a new network directly.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        await("upload after network") { received("offline_event").isNotEmpty() }
        // The uploaded event's timestamp is the mark the serial cursor must reach; a null
        // latestUploadedTs counts as 0 and keeps the wait going.
        val at = received("offline_event").single()["timestamp"].asLong
        await("serial cursor") { (PreferencesManager.getInstance(app).latestUploadedTs ?: 0) >= at }
    }

    @Test
    fun sessionActiveIsLeftToAWorkerWhoseRunUploadsIt() {
        // A unique work named SessionActive must be waiting; once ActiveWorker's future completes,
        // the collector already holds session_active with method worker.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SessionActive").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        val worker = TestListenableWorkerBuilder.from(app, ActiveWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        assertEquals("worker", param(received("session_active").single(), "method"))
    }

    @Test
    fun serialUploadRetriesA405OnlyAfterTheUploadPeriod() {
        val server = MockWebServer().apply { dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(405)
        } }
        val retrofit = Retrofit.Builder().baseUrl(server.url("/")).addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build()
        // The EventEngine here is separate from the library instance, and its repository's
        // Retrofit points at a server that answers 405 to every request.
        val engine = EventEngine(app, guruRepository = DefaultGuruRepository(AnalyticsApi.Creator.newInstance(retrofit)))
        GuruAnalyticsDatabase.getInstance().eventDao().addEvent(EventInfoStore.deriveEvent(EventItem("refused_event")))
        // Both callbacks are empty, so the outcome is judged only by how many requests reach the
        // server in the two seconds before dispose.
        val upload = engine.uploadEventsSerially().subscribe({}, {})
        Thread.sleep(2_000)
        upload.dispose()
        assertEquals(1, server.requestCount)
        server.shutdown()
    }
}
