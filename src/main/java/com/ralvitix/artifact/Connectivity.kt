/*
 * Tracks the system default network and reports the transports it uses as an array of labels such
 * as "Wifi" or "Mobile". startupMonitor registers a default-network callback, and every callback
 * event leads into the synchronized checkConnection. That method recomputes the labels and
 * compares them with lastConnectionTypes. Only on a difference does it store the new labels,
 * notify the ConnectivityEvent listener and, when both Unity names are set, send the comma-joined
 * labels to Unity. shutdownMonitor unregisters the callback and clears the bound flag so
 * monitoring can be started again, while checkNetConnectivity gives a one-off reading.
 */
package com.ralvitix.artifact

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.unity3d.player.UnityPlayer
import java.util.concurrent.atomic.AtomicBoolean

class Connectivity(private val context: Context) {

    /**
     * Fetched once at construction and used only to register and unregister the callback;
     * checkNetConnectivityInternal looks up its own manager on each call.
     */
    private var connectivityManager: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * compareAndSet in startupMonitor turns a second start into a no-op until shutdownMonitor sets
     * this back to false.
     */
    private val bound = AtomicBoolean(false)

    /**
     * Keeps the exact instance that was registered, because unregisterNetworkCallback needs that
     * same object.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    companion object {
        const val TAG = "Connectivity"
        const val CONNECTIVITY_NONE = "None"
        const val CONNECTIVITY_WIFI = "Wifi"
        const val CONNECTIVITY_MOBILE = "Mobile"
        const val CONNECTIVITY_ETHERNET = "Ethernet"
        const val CONNECTIVITY_VPN = "VPN"
        const val CONNECTIVITY_BLUETOOTH = "Bluetooth"
        const val CONNECTIVITY_TETHER = "Tether"
        const val CONNECTIVITY_OTHER = "Other"

        /**
         * 检查网络连接类型
         * @param connectivity 系统网络连接管理器
         * @param types 连接类型列表（将根据实际网络状态添加值）
         * @param network 要检查的网络
         */
        private fun checkNetConnection(connectivity: ConnectivityManager, types: MutableList<String>, network: Network?) {
            // A null capabilities result, for example when there is no active network and network
            // is null, yields the single label "None".
            val capabilities = connectivity.getNetworkCapabilities(network) ?: run {
                types.add(CONNECTIVITY_NONE)
                return
            }

            // Without the INTERNET capability the network counts as "None", even if it has
            // transports.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // 检查传输类型
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    types.add(CONNECTIVITY_WIFI)
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    types.add(CONNECTIVITY_ETHERNET)
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    types.add(CONNECTIVITY_VPN)
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    types.add(CONNECTIVITY_MOBILE)
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    types.add(CONNECTIVITY_BLUETOOTH)
                }
                // types arrives as a fresh empty list from checkNetConnectivityInternal, so it is
                // still empty here only when none of the listed transports matched; such a network
                // is labelled "Other".
                if (types.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    types.add(CONNECTIVITY_OTHER)
                }
                if (types.isEmpty()) {
                    types.add(CONNECTIVITY_NONE)
                }
            } else {
                types.add(CONNECTIVITY_NONE)
            }
        }

        private fun checkNetConnectionLegacy(connectivity: ConnectivityManager, types: MutableList<String>) {
            // 通用网络连接检查（兼容旧版本）
            val networkInfo: NetworkInfo? = connectivity.activeNetworkInfo

            if (networkInfo != null && networkInfo.isConnected) {
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX -> types.add(
                        CONNECTIVITY_WIFI
                    )

                    ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN,
                    ConnectivityManager.TYPE_MOBILE_HIPRI -> types.add(
                        CONNECTIVITY_MOBILE
                    )

                    ConnectivityManager.TYPE_ETHERNET -> types.add(CONNECTIVITY_ETHERNET)
                    ConnectivityManager.TYPE_BLUETOOTH -> types.add(CONNECTIVITY_BLUETOOTH)
                    ConnectivityManager.TYPE_VPN -> types.add(CONNECTIVITY_VPN)
                    else -> types.add(CONNECTIVITY_OTHER)
                }
            } else {
                // 无有效网络连接
                types.add(CONNECTIVITY_NONE)
            }
        }

        /**
         * The lock is the companion object, so the delayed main-thread check and the
         * callback-thread checks cannot interleave the compare-and-store of lastConnectionTypes.
         */
        @Synchronized
        private fun checkConnection(connectivity: Connectivity) {
            val currentConnectionTypes = connectivity.checkNetConnectivityInternal()
            Log.d(TAG, "currentConnectionTypes: ${currentConnectionTypes.joinToString(",")}")
            Log.d(TAG, "lastConnectionTypes: ${connectivity.lastConnectionTypes.joinToString(",")}")

            // contentEquals compares element by element and in order, which works here because
            // checkNetConnection always emits labels in the same order. Repeated
            // onCapabilitiesChanged events that leave the labels unchanged stop here without
            // notifying.
            if (currentConnectionTypes contentEquals connectivity.lastConnectionTypes) {
                Log.d(TAG, "Connectivity Not changed!")
                return
            }
            Log.d(TAG, "Connectivity Changed!")
            connectivity.lastConnectionTypes = currentConnectionTypes
            connectivity.listener?.OnNetConnectivityChanging(currentConnectionTypes)
            var gameObjectReceiverName = connectivity.gameObjectReceiverName
            var broadcastMethodName = connectivity.broadcastMethodName
            // Unity is messaged only after registerBroadcastReceiver has set both names; the
            // payload is the joined labels, for example "Wifi,VPN".
            if (gameObjectReceiverName != null && broadcastMethodName != null) {
                UnityPlayer.UnitySendMessage(
                    gameObjectReceiverName,
                    broadcastMethodName,
                    currentConnectionTypes.joinToString(",")
                )
            }

        }
    }

    /**
     * Starts empty, while checkNetConnection always adds at least one label, so the first check
     * after construction always counts as a change.
     */
    private var lastConnectionTypes = emptyArray<String>()
    private var gameObjectReceiverName: String? = null
    private var broadcastMethodName: String? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var listener: ConnectivityEvent? = null
    /**
     * Created on first use and used only to post the delayed recheck after onLost.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }


    /**
     * Reads only the current active network, so the result has one or more labels and is never
     * empty.
     */
    private fun checkNetConnectivityInternal(): Array<String> {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val types = mutableListOf<String>()

        val activeNetwork = connectivity.activeNetwork
        checkNetConnection(connectivity, types, activeNetwork)

        return types.toTypedArray()
    }

    /**
     * Only stores the Unity target names; no Android receiver is registered, and reports flow only
     * after startupMonitor.
     */
    fun registerBroadcastReceiver(gameObjectReceiverName: String, broadcastMethodName: String) {
        this.gameObjectReceiverName = gameObjectReceiverName
        this.broadcastMethodName = broadcastMethodName
    }

    fun unRegisterBroadcastReceiver() {
        this.gameObjectReceiverName = null
        this.broadcastMethodName = null
    }

    fun registerListener(listener: ConnectivityEvent) {
        this.listener = listener
    }

    fun unRegisterListener() {
        this.listener = null
    }

    /**
     * Does not touch lastConnectionTypes or notify anyone, so calling it never hides a later
     * change from checkConnection.
     */
    fun checkNetConnectivity(): Array<String> {
        return checkNetConnectivityInternal()
    }

    /**
     * lastConnectionTypes is kept, so after a restart a report fires only if the labels differ
     * from the last ones reported.
     */
    fun shutdownMonitor() {
        if (networkCallback != null) {
            connectivityManager?.unregisterNetworkCallback(networkCallback!!)
            networkCallback = null
        }
        bound.set(false)
    }

    fun startupMonitor() {
        // Atomically claims the started state, so two concurrent starts cannot both register a
        // callback.
        if (!bound.compareAndSet(false, true)) {
            Log.d(TAG, "Connectivity Already bind!")
            return
        }
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "onAvailable")
                checkConnection(this@Connectivity)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                Log.d(TAG, "onCapabilitiesChanged")
                checkConnection(this@Connectivity)

            }

            override fun onLost(network: Network) {
                Log.d(TAG, "onLost")

                // 延迟500毫秒后再检查连接类型
                mainHandler.postDelayed({ checkConnection(this@Connectivity) }, 500)
            }
        }
        // The default-network callback follows the same network that activeNetwork returns in
        // checkNetConnectivityInternal.
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        this.networkCallback = networkCallback
    }
}
