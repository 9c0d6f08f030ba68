/*
 * Runs AnalyticsWorker by itself after seeding the preferences and the event database directly,
 * without building GuruAnalytics. It then checks that this one run uploads the stored event to the
 * shared EventCollector and leaves the store empty.
 */
package guru.core.analytics

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import guru.core.analytics.GuruAnalyticsTest.Companion.collector
import guru.core.analytics.GuruAnalyticsTest.Companion.received
import guru.core.analytics.GuruAnalyticsTest.Companion.storedEvents
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.impl.AnalyticsWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The periodic worker in a process where the app has not started the library. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsWorkerTest {
    @Test
    fun aRunOpensTheStoreItselfAndUploadsWhatAnEarlierRunLeft() {
        val app = RuntimeEnvironment.getApplication()
        // With no builder, the collector's address reaches the library only through preferences;
        // initialize comes before getInstance here and in storedEvents.
        PreferencesManager.getInstance(app).uploadEventBaseUrl = collector.baseUrl()
        GuruAnalyticsDatabase.initialize(app)
        GuruAnalyticsDatabase.getInstance().eventDao().addEvent(EventInfoStore.deriveEvent(EventItem("stored_event")))

        val worker = TestListenableWorkerBuilder.from(app, AnalyticsWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        assertEquals(1, received("stored_event").size)
        assertTrue(storedEvents().isEmpty())
    }
}
