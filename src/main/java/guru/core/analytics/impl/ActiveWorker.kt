/*
 * A WorkManager RxWorker that uploads one session_active event, built from the audit counters and
 * the stored ids, and then reports the outcome. createWork builds the event and wraps it into API
 * parameters, and buildGuruRepository reads the upload settings from preferences to choose the
 * endpoint. On success the event is also logged locally, listeners get EVENT_SESSION_ACTIVE and
 * EventEngine.sessionActivated is set. On any upload error listeners get ERROR_SESSION_START_ERROR
 * and the work is retried.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.ApiParamUtils
import io.reactivex.rxjava3.core.Single
import timber.log.Timber

internal class ActiveWorker(val context: Context, workerParams: WorkerParameters) :
    RxWorker(context.applicationContext, workerParams) {

    private fun buildGuruRepository(): GuruRepository {
        val prefs = PreferencesManager.getInstance(context)
        val dnsMode = prefs.dnsMode ?: 0
        // dnsMode is written to ServiceLocator before either branch below runs, and it defaults to
        // 0 when unset.
        ServiceLocator.dnsMode = dnsMode
        val baseUrlStr = prefs.uploadEventBaseUrl
        if (baseUrlStr != null) {
            try {
                val uri = Uri.parse(baseUrlStr)
                // A stored base URL is used only when its scheme starts with "http", which also
                // matches https. Any other scheme, or a parse exception, falls through to the
                // default repository.
                if (uri.scheme?.startsWith("http") == true) {
                    return ServiceLocator.provideGuruRepository(
                        context,
                        baseUri = uri
                    )
                }
            } catch (e: Throwable) {
                Timber.w("[Worker] Invalid base url: $baseUrlStr")
            }
        }

        // A value such as "a|b" gives [a, b]. split never returns an empty list, so an empty
        // stored string still sets one blank entry.
        val ips = prefs.uploadIpAddressList?.split("|")
        if (ips != null && ips.isNotEmpty()) {
            ServiceLocator.uploadIpAddress = ips
        }

        Timber.tag("ActiveWorker").i("baseUrl: $baseUrlStr useCompositeDns: $dnsMode uploadIpAddress:$ips")
        return ServiceLocator.provideGuruRepository(context)
    }

    // 在后台运行的工作方法。返回值决定成功失败
    override fun createWork(): Single<Result> {
        // 首次运行时开启log
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true))
            Timber.plant(PersistentTree(context, true))

        Timber.d("Active OnWork...")

        val uid = EventInfoStore.getId("uid")
        val fid = EventInfoStore.getId("firebaseId")
        val params = mapOf(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to (uid ?: ""),
            "fid" to (fid ?: ""),
            "method" to "worker",
            "server" to GuruAnalyticsAudit.serverIp
        )
        val item = EventItem("session_active", "success", params = params)
        // The store is initialized with the context before deriveEvent builds the event from the
        // item.
        EventInfoStore.initialize(context)
        val event = EventInfoStore.deriveEvent(item, 5)

        val param = ApiParamUtils.generateApiParam(listOf(event))

        // The response body is dropped, so the side effects in doOnSuccess run only after the
        // upload succeeds. onErrorReturn turns every failure into Result.retry, so the Single
        // never ends in an error.
        return buildGuruRepository().uploadEvents(param).map { Result.success() }.doOnSuccess { s ->
            Timber.i("active success! $s")
            EventEngine.logEvent(event)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_SESSION_ACTIVE)
            EventEngine.sessionActivated = true // 标记状态
        }.onErrorReturn { e: Throwable ->
            Timber.e("active error! $e")
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_SESSION_START_ERROR, e.message)
            Result.retry()
        }
    }

    companion object {
        /**
         * The tag and the unique work name share the same value.
         */
        const val WORKER_TAG = "SessionActive"
        const val WORKER_NAME = "SessionActive"
    }
}
