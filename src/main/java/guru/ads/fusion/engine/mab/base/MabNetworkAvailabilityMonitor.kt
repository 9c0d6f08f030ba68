/*
 * Reports internet availability from ConnectivityManager and turns its network callbacks into
 * observer calls on handler through a MabNetworkAvailabilityCallbackDispatcher. observe registers
 * a callback for networks with the internet capability and queues one report of the current state
 * right away. The returned MabCancellable drops pending reports and unregisters the callback. When
 * the connectivity service is missing or registration throws, the observer is instead told true
 * once.
 */
package guru.ads.fusion.engine.mab.base

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler

/**
 * Network observer backed by [ConnectivityManager]. Online transitions are debounced by
 * [onlineDebounceMillis]; other changes are posted to [handler] right away.
 */
public class MabNetworkAvailabilityMonitor(
    context: Context,
    private val handler: Handler,
    private val onlineDebounceMillis: Long = 3_000L,
) : MabNetworkAvailabilityMonitoring {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Returns false when there is no manager, no active network or no capabilities, because those
     * returns leave the function directly; only an exception thrown while reading reaches
     * getOrDefault and yields true.
     */
    override fun isNetworkAvailable(): Boolean =
        runCatching {
            val connectivityManager = connectivityManager ?: return false
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(true)

    override fun observe(observer: (Boolean) -> Unit): MabCancellable {
        val connectivityManager = connectivityManager
        if (connectivityManager == null) {
            // Without a manager the observer gets one true and no later updates; cancel drops that
            // report if it has not run yet.
            val runnable = Runnable { observer(true) }
            handler.post(runnable)
            return object : MabCancellable {
                override fun cancel() {
                    handler.removeCallbacks(runnable)
                }
            }
        }

        val callbackDispatcher = MabNetworkAvailabilityCallbackDispatcher(
            readAvailability = { isNetworkAvailable() },
            scheduler = object : MabNetworkAvailabilityCallbackScheduler {
                override fun post(runnable: Runnable) {
                    handler.post(runnable)
                }

                override fun postDelayed(runnable: Runnable, delayMillis: Long) {
                    handler.apply { postDelayed(runnable, delayMillis) }
                }

                override fun removeCallbacks(runnable: Runnable) {
                    handler.removeCallbacks(runnable)
                }
            },
            onlineDebounceMillis = onlineDebounceMillis,
            observer = observer,
        )
        // Every callback event goes to the dispatcher, which debounces online and reports the
        // freshly read state on handler.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                callbackDispatcher.onAvailable()
            }

            override fun onLost(network: Network) {
                callbackDispatcher.onLost()
            }

            override fun onUnavailable() {
                callbackDispatcher.onUnavailable()
            }
        }
        // Report the current state once before any network callback arrives.
        callbackDispatcher.onUnavailable()
        // registerNetworkCallback can throw a RuntimeException; the catch branch then falls back
        // to a single true report.
        return try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, callback)
            object : MabCancellable {
                override fun cancel() {
                    // Clears any pending report before unregistering; a failure to unregister is
                    // swallowed so cancel does not throw.
                    callbackDispatcher.cancel()
                    runCatching {
                        connectivityManager.unregisterNetworkCallback(callback)
                    }
                }
            }
        } catch (e: RuntimeException) {
            // The initial report queued before registration is still pending here, so the observer
            // may get the current state and then true; cancel removes both.
            val runnable = Runnable { observer(true) }
            handler.post(runnable)
            object : MabCancellable {
                override fun cancel() {
                    callbackDispatcher.cancel()
                    handler.removeCallbacks(runnable)
                }
            }
        }
    }
}
