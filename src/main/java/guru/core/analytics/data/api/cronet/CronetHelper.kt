/*
 * Builds one process-wide CronetEngine, reports success or failure to EventHandler, and then hands
 * the outcome to the callback.
 */
package guru.core.analytics.data.api.cronet

import android.content.Context
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import org.chromium.net.CronetEngine
import timber.log.Timber

/**
 * Builds the Cronet engine that CastboxCronetInterceptor sends uploads through.
 */
object CronetHelper {
    /**
     * Volatile, because init writes it and interceptor threads read it.
     */
    @Volatile
    var engine: CronetEngine? = null
        private set

    /**
     * Runs synchronously, and the callback runs on the caller's thread. On failure the engine
     * keeps its previous value. Throwable is caught, so Errors land here too.
     */
    fun init(context: Context, enableHttp2: Boolean, callback: (Boolean) -> Unit) {
        val result = try {
            engine = CronetEngine.Builder(context.applicationContext).enableHttp2(enableHttp2).build()
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_SUCCESS)
            true
        } catch (t: Throwable) {
            Timber.tag("CronetHelper").w(t, "init failed")
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_EXCEPTION, t.message)
            false
        }
        callback(result)
    }
}
