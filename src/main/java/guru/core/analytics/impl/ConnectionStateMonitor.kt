/*
 * Acts as a ConnectivityManager callback for cellular or Wi-Fi networks. bind registers it, and
 * every availability or loss bumps a version counter held in a BehaviorSubject. Subscribers to
 * getNetworkChanged get the latest version at once and then each increment, so they can react to
 * any network change without looking at its details. unbind removes the callback through the
 * system service of the context passed in.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.subjects.BehaviorSubject

internal class ConnectionStateMonitor(private val context: Context) :
    ConnectivityManager.NetworkCallback() {

    private val TAG = "ConnectionStateMonitor"

    /**
     * Starts at 0 and only ever grows by one per change.
     */
    private val networkChangedSubject = BehaviorSubject.createDefault<Int>(0)
    private val connectivityManager = lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private var networkRequest: NetworkRequest? = null

    /**
     * For example, a first bind moves 0 to 1, and a later onLost moves it to 2.
     */
    private fun networkChanged() {
        val version = networkChangedSubject.value
        networkChangedSubject.onNext((version ?: 0) + 1)
    }

    /**
     * fire event when network transport type changed
     */
    fun bind() {

        // Built once and reused on later binds.
        if (networkRequest == null) {
            networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        }
        connectivityManager.value.registerNetworkCallback(networkRequest!!, this)
        // Bumped right after registering, so subscribers see a change on every bind.
        networkChanged()
    }

    /**
     * With DROP, versions emitted while a subscriber has no outstanding demand are discarded
     * rather than buffered.
     */
    fun getNetworkChanged(): Flowable<Int> =
        networkChangedSubject.toFlowable(BackpressureStrategy.DROP)

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        networkChanged()
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        networkChanged()
    }

    /**
     * unbind network changed listener
     */
    fun unbind(context: Context?) {
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.unregisterNetworkCallback(this)
    }
}
