/*
 * Checks that the custom-signal bridge stores string and number values as strings, drops a key set
 * to null, and returns distinct codes for an unknown app name and for malformed or missing JSON.
 */
package com.ralvitix.sdk.framework.core.plugins.bridge

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuruFirebaseRemoteConfigBridgeTest {
    /** Unity calls from its own thread; Tasks.await refuses the main one. */
    private fun set(app: String?, json: String?): Int = Executors.newSingleThreadExecutor()
        .submit(Callable { GuruFirebaseRemoteConfigBridge.setCustomSignals(app, json) }).get()

    @Test
    fun signalsOfEachKindAreKeptOnTheApp() {
        assertEquals(0, set(null, """{"level":"hard","stage":12,"score":3.5}"""))
        // A null app and "[DEFAULT]" reach the same instance; the null removes stage, set by the
        // first call, and the boolean flag is not kept.
        assertEquals(0, set("[DEFAULT]", """{"stage":null,"big":5000000000,"flag":true}"""))
        assertEquals(mapOf("level" to "hard", "score" to "3.5", "big" to "5000000000"),
            FirebaseRemoteConfig.getInstance().customSignals)
    }

    @Test
    fun anUnknownAppAndBadJsonGetTheirCodes() {
        assertEquals(-2, set("other", "{}"))
        assertEquals(-3, set("", "{level:"))
        assertEquals(-3, set("", null))
    }
}
