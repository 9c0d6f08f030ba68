package guru.core.analytics.utils

import android.content.Context
import android.net.ConnectivityManager
import guru.core.analytics.impl.ConnectionStateMonitor
import io.reactivex.rxjava3.core.Flowable

/**
 * The device's network state: one per process, fed by [ConnectionStateMonitor] once bound.
 */
class Connectivity private constructor(private val context: Context) {
    private val monitor = ConnectionStateMonitor(context)

    fun bind() = monitor.bind()

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** Emits the availability on each network change, starting with the current one. */
    fun getNetworkAvailableFlowable(): Flowable<Boolean> = monitor.getNetworkChanged().map { isNetworkAvailable() }

    companion object {
        @Volatile
        private var instance: Connectivity? = null

        fun of(context: Context): Connectivity = instance ?: synchronized(this) {
            instance ?: Connectivity(context.applicationContext).also { instance = it }
        }
    }
}
