/*
 * Drives the static Analytics entry points the way Unity calls them, under Robolectric. It checks
 * what reaches the event collector and what is printed back toward Unity. setUp initializes the
 * library once, tees standard output into the shared unity buffer, and waits for the session_start
 * upload. Every test then logs through that same library. Results are read with the received and
 * param helpers, and await polls until the expected events have arrived.
 */
package com.ralvitix.unity.analytics

import android.app.Activity
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import guru.core.analytics.GuruAnalyticsTest.Companion.await
import guru.core.analytics.GuruAnalyticsTest.Companion.collector
import guru.core.analytics.GuruAnalyticsTest.Companion.param
import guru.core.analytics.GuruAnalyticsTest.Companion.received
import guru.core.analytics.GuruAnalyticsTest.Companion.storedEvents
import guru.core.analytics.data.local.PreferencesManager
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The static calls Unity makes, against the collector stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * These live in the companion, so the captured output and the once-only flag outlast each test
     * instance JUnit creates.
     */
    companion object {
        /** What reached Unity through UnitySendMessage (its stand-in prints each message). */
        val unity = ByteArrayOutputStream()
        var started = false
    }

    @Before
    fun setUp() {
        // Only the first setUp call initializes the library. Later tests reuse the same library,
        // collector and output tee, and do not get a fresh state.
        if (started) return
        started = true
        val out = System.out
        // Each byte written to standard output goes both to the real console and into unity. The
        // lock matches the read in the error test, so writes from other threads do not interleave
        // with that read.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                out.write(b)
                synchronized(unity) { unity.write(b) }
            }
        }, true))
        // The Activity becomes UnityPlayer.currentActivity, which the first test also hands to
        // PreferencesManager to read what init stored.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        // Serial upload is on during init, so the first batch's deviceInfo reports serialUpload
        // true.
        Analytics.setSerialUpload(true)
        // The callback object and method named here reappear in every UnitySendMessage line that
        // the error test's regex matches.
        Analytics.initCallback("GuruCallback", "OnCallback")
        Analytics.setEnableErrorLog(true)
        // Uploads go to the collector's base URL. The comma-separated address list is stored
        // joined with "|", as the first test asserts.
        Analytics.init("app-9", "dev-9", activity.packageName, false, collector.baseUrl(), "127.0.0.1,127.0.0.2", false, true, "2.0.0")
        // Waits until session_start has reached the collector and nothing is left in local
        // storage, so every test starts with an empty upload queue.
        await("start") { received("session_start").isNotEmpty() && storedEvents().isEmpty() }
        // After init it goes to the running library: back to batch uploads, whose rows need no
        // time cursor (Robolectric sets the clock back for each test).
        Analytics.setSerialUpload(false)
    }

    @Test
    fun initBuildsTheLibraryWithTheGivenSettings() {
        val batch = collector.batches().first()
        assertEquals("app-9", batch.headers.getFirst("X-APP-ID"))
        assertEquals("dev-9", batch.headers.getFirst("X-DEVICE-INFO"))
        val device = JsonParser.parseString(batch.body).asJsonObject["deviceInfo"].asJsonObject
        assertEquals("2.0.0", device["gurusdkVersion"].asString)
        assertTrue(device["serialUpload"].asBoolean)
        // The audit snapshot is a JSON string, in which the init settings show up as dnsMode 1 and
        // enabledCronet true.
        val audit = JsonParser.parseString(Analytics.getAuditSnapshot()).asJsonObject
        assertEquals(1, audit["dnsMode"].asInt)
        assertTrue(audit["enabledCronet"].asBoolean)
        assertEquals("cronet", received("session_start").single()["properties"].asJsonObject["guru_anm"].asString)
        val prefs = PreferencesManager.getInstance(UnityPlayer.currentActivity)
        assertEquals("127.0.0.1|127.0.0.2", prefs.uploadIpAddressList)
    }

    @Test
    fun idsUserPropertyAndScreenReachTheCollector() {
        Analytics.setUid("u-9")
        Analytics.setAdId("ad-9")
        Analytics.setFirebaseId("fb-9")
        Analytics.setDeviceId("dev-id-9")
        Analytics.setAdjustId("adj-9")
        Analytics.setAppsflyerId("af-9")
        Analytics.setUserProperty("level", "5")
        // Invalid property names throw at once: one that starts with a digit, and one that is 25
        // characters long.
        assertThrows(IllegalArgumentException::class.java) { Analytics.setUserProperty("9lives", "x") }
        assertThrows(IllegalArgumentException::class.java) { Analytics.setUserProperty("a".repeat(25), "x") }
        Analytics.setScreen("shop")
        Analytics.logEvent("buy", 3, 0)
        await("buy") { received("buy").isNotEmpty() }

        // single() also fails if buy arrived more than once.
        val event = received("buy").single()
        val ids = event["ids"].asJsonObject
        val expected = mapOf(
            "uid" to "u-9", "adId" to "ad-9", "firebaseId" to "fb-9", "deviceId" to "dev-id-9",
            "adjustId" to "adj-9", "appsflyerId" to "af-9",
            "const_uid" to Analytics.getConstUid(), "unique_uid" to Analytics.getUniqueUid(),
        )
        // The key is the failure message, so a mismatch names the id that differs. const_uid and
        // unique_uid come from the library's own getters, not from a setter.
        for ((key, value) in expected) assertEquals(key, value, ids[key].asString)
        assertEquals("5", event["properties"].asJsonObject["level"].asString)
        // setScreen and the numeric argument of logEvent arrive as the parameters screen_name and
        // value, as text.
        assertEquals("shop", param(event, "screen_name"))
        assertEquals("3", param(event, "value"))
    }

    @Test
    fun eventsWithParamsAndTheRoasThreshold() {
        // The test expects the value 0.004 to be uploaded as 0.01. The full JSON is kept in raw,
        // and 0.004 is reported in a tch_error whose event is value_error.
        val json = """{"ad_platform":"max","value":0.004,"currency":"USD"}"""
        Analytics.logEvent("tch_ad_rev_roas_001", json, 0)
        // This overload adds a category and an item name, which arrive as item_category and
        // item_name beside value 2.
        Analytics.logEvent("ad_rev", 2, "ads", "banner", 0)
        await("roas") { received("tch_ad_rev_roas_001").isNotEmpty() && received("ad_rev").isNotEmpty() }

        val roas = received("tch_ad_rev_roas_001").single()
        assertEquals("0.01", param(roas, "value"))
        assertEquals(json, param(roas, "raw"))
        assertEquals("USD", param(roas, "currency"))
        val error = received("tch_error").single { param(it, "event") == "value_error" }
        assertEquals("0.004", param(error, "other"))
        val rev = received("ad_rev").single()
        assertEquals("ads", param(rev, "item_category"))
        assertEquals("banner", param(rev, "item_name"))
        assertEquals("2", param(rev, "value"))
    }

    @Test
    fun aBadNameOrBadJsonLogsTchErrorAndStatusReachesUnity() {
        // A name starting with a digit yields a name_error whose raw parameter is that name, and
        // unparseable JSON yields a parse_json_error.
        Analytics.logEvent("9_lives", "{}", 0)
        Analytics.logEvent("good_name", "{not json", 0)
        await("errors") { received("tch_error").map { param(it, "event") }.containsAll(listOf("name_error", "parse_json_error")) }
        assertEquals("9_lives", param(received("tch_error").single { param(it, "event") == "name_error" }, "raw"))

        val messages = synchronized(unity) { unity.toString() }
        // Captures the numeric code of each logger_error message. On failure, the assertion prints
        // all of the captured output.
        val logged = Regex("""UnitySendMessage GuruCallback OnCallback \{"action":"logger_error","data":\{"code":(\d+),"msg":"""")
        assertTrue(messages, logged.findAll(messages).any { it.groupValues[1] == "13" }) // UPLOAD_SUCCESS
    }

    @Test
    fun countsAndRate() {
        // Counts are cumulative across tests, so waiting for any upload is enough, and the total
        // must be at least the uploaded count.
        await("counts") { Analytics.getEventCountUploaded() > 0 }
        assertTrue(Analytics.getEventCountAll() >= Analytics.getEventCountUploaded())
        // After reportEventRate, the next event's properties carry lgd above zero and a uld key.
        Analytics.reportEventRate()
        Analytics.logEvent("after_rate", 0, 0)
        await("rate") { received("after_rate").isNotEmpty() }
        val properties = received("after_rate").single()["properties"].asJsonObject
        assertTrue(properties["lgd"].asInt > 0 && properties.has("uld"))
    }
}
