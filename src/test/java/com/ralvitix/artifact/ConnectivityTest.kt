/*
 * Checks how Connectivity turns default-network callbacks into lists of connection types,
 * delivering each change once to a registered listener and as an engine message to a named object
 * and method, and how startup and shutdown of the monitor pair up. The network callback is driven
 * by hand through Robolectric's ConnectivityManager shadow.
 */
package com.ralvitix.artifact

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun eachChangeOfTheDefaultNetworkReachesUnityAndTheListener() {
        val connectivity = Connectivity(context)
        val heard = mutableListOf<String>()
        connectivity.registerListener(object : ConnectivityEvent {
            override fun OnNetConnectivityChanging(connectionTypes: Array<String>) {
                heard += connectionTypes.joinToString(",")
            }
        })
        connectivity.registerBroadcastReceiver("NetMonitor", "OnNetChanged")
        connectivity.startupMonitor()
        // Starting twice must still leave exactly one registered callback, which single() then
        // fetches.
        connectivity.startupMonitor()
        val callback = shadowOf(manager).networkCallbacks.single()
        val network = manager.activeNetwork!!
        // Sets the shadow's capabilities before calling the callback, so a query of the manager
        // made inside it sees the same transports.
        fun change(vararg transports: Int) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET)
            transports.forEach { shadowOf(capabilities).addTransportType(it) }
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
            callback.onCapabilitiesChanged(network, capabilities)
        }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The engine messages appear on standard output here, so it is captured, and finally
        // restores it even if a step throws.
        System.setOut(PrintStream(out, true))
        try {
            change(TRANSPORT_WIFI, TRANSPORT_VPN)
            // The same transports in another order bring no second report, so order alone is not a
            // change.
            change(TRANSPORT_VPN, TRANSPORT_WIFI)
            assertArrayEquals(arrayOf("Wifi", "VPN"), connectivity.checkNetConnectivity())
            change(TRANSPORT_CELLULAR)
            // With no active network info and the network lost, the state becomes None; idling 500
            // ms lets any posted or delayed report run.
            shadowOf(manager).setActiveNetworkInfo(null)
            callback.onLost(network)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        } finally {
            System.setOut(stdout)
        }
        assertEquals(listOf("Wifi,VPN", "Mobile", "None"), heard)
        assertEquals(heard.map { "UnitySendMessage NetMonitor OnNetChanged $it" }, out.toString().lines().filter { it.startsWith("UnitySendMessage") })
        connectivity.shutdownMonitor()
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }

    @Test
    fun aSecondShutdownUnregistersNothing() {
        // Strict, the manager reports a callback unregistered twice (Android 8 to 11 throw).
        shadowOf(manager).setStrictUnregistration(true)
        val connectivity = Connectivity(context)
        connectivity.startupMonitor()
        connectivity.shutdownMonitor()
        connectivity.shutdownMonitor()
        // In strict mode a second unregistration is logged under this tag, so an empty log shows
        // the second shutdown unregistered nothing.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("ShadowConnectivityManager").map { it.msg })
    }
}
